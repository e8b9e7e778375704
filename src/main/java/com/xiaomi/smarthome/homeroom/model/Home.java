package com.xiaomi.smarthome.homeroom.model;

/**
 * A home of the account (the unit devices and rooms belong to), as the Bluetooth side asks for it
 * (IBleCoreProvider.getCurrentHome). This build holds no home data: the type has no content yet.
 */
public class Home {
}
