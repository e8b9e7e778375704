/*
 * Tracks, per device MAC, which (service, characteristic) pairs callers want change notifications
 * for, and forwards only matching broadcast notifications to the core provider. Registering adds a
 * pair to that MAC's list, skipping duplicates, and lazily registers one shared broadcast
 * receiver. Unregistering removes the pair, drops lists that become empty, and tears the receiver
 * down once no MAC is tracked. All state is static; every mutation and the receiver's lookup hold
 * the class lock, so the ArrayList values are only touched under it.
 */
package com.xiaomi.smarthome.core.server.internal.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.smarthome.core.server.bluetooth.IBleResponse;
import com.xiaomi.smarthome.library.bluetooth.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleCharacterChangedManager {

    private static class CharacterRecord {
        protected UUID service;
        protected UUID character;

        public CharacterRecord(UUID service, UUID character) {
            this.service = service;
            this.character = character;
        }
    }

    /**
     * Keys are compared as exact strings, so the same address in different letter case forms two
     * entries; every stored list is non-empty because unregister removes lists that empty out.
     */
    private static Map<String, List<CharacterRecord>> mCharacterMaps = new ConcurrentHashMap<String, List<CharacterRecord>>();
    /**
     * Non-null exactly while a receiver is registered through BluetoothUtils.
     */
    private static CharacterChangedReceiver mReceiver;

    /**
     * Empty MAC or null UUID reports -1 and changes nothing; otherwise reports 0, including when
     * the pair was already registered and nothing was added. The callback runs while the class
     * lock is held.
     */
    public static synchronized void registerCharacterChanged(String mac, UUID service, UUID character, final IBleResponse response) {
        if (TextUtils.isEmpty(mac) || service == null || character == null) {
            if (response != null) {
                try {
                    response.onResponse(-1, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        List<CharacterRecord> characterList = mCharacterMaps.get(mac);
        CharacterRecord cr = new CharacterRecord(service, character);
        if (characterList == null) {
            characterList = new ArrayList<CharacterRecord>();
            characterList.add(cr);
            mCharacterMaps.put(mac, characterList);
        } else if (!hasSameRecord(characterList, cr)) {
            characterList.add(cr);
        }

        if (mCharacterMaps.size() > 0) {
            // A no-op when a receiver already exists, so many registrations still produce a single
            // receiver.
            registerReceiver();
        }
        if (response != null) {
            try {
                response.onResponse(0, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every entry equal to the pair; unregistering an unknown pair leaves the map as is
     * but still drops the receiver if nothing is tracked.
     */
    public static synchronized void unregisterCharacterChanged(String mac, UUID service, UUID character) {
        List<CharacterRecord> characterList = mCharacterMaps.get(mac);
        if (characterList != null) {
            Iterator<CharacterRecord> iterator = characterList.iterator();
            while (iterator.hasNext()) {
                CharacterRecord cr = iterator.next();
                if (cr.service.equals(service) && cr.character.equals(character)) {
                    iterator.remove();
                }
            }
            // Removing the empty list keeps the map size equal to the number of MACs with live
            // pairs, which decides the receiver teardown below.
            if (characterList.size() == 0) {
                mCharacterMaps.remove(mac);
            }
        }
        if (mCharacterMaps.size() == 0) {
            unregisterReceiver();
        }
    }

    /**
     * Two records match when both UUIDs are equal by value; a null or empty list or null record
     * gives false.
     */
    private static boolean hasSameRecord(List<CharacterRecord> characterList, CharacterRecord cr) {
        if (characterList == null || characterList.size() == 0 || cr == null) {
            return false;
        }

        for (CharacterRecord record : characterList) {
            if (cr.service.equals(record.service) && cr.character.equals(record.character)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized void registerReceiver() {
        if (mReceiver == null) {
            mReceiver = new CharacterChangedReceiver();
            IntentFilter intentFilter = new IntentFilter("com.xiaomi.smarthome.bluetooth.character_changed");
            BluetoothUtils.registerReceiver(mReceiver, intentFilter);
        }
    }

    private static synchronized void unregisterReceiver() {
        if (mReceiver != null) {
            BluetoothUtils.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }


    private static class CharacterChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts missing any of the four extras are ignored.
            if ("com.xiaomi.smarthome.bluetooth.character_changed".equals(intent.getAction())) {
                String mac = intent.getStringExtra("key_device_address");
                UUID service = (UUID) intent.getSerializableExtra("key_service_uuid");
                UUID character = (UUID) intent.getSerializableExtra("key_character_uuid");
                byte[] value = intent.getByteArrayExtra("key_character_value");

                if (mac == null || service == null || character == null || value == null) {
                    return;
                }

                boolean matched = false;
                // Same lock as the static methods, so the list cannot change while it is iterated.
                synchronized (BleCharacterChangedManager.class) {
                    List<CharacterRecord> characterList = mCharacterMaps.get(mac);
                    if (characterList != null && characterList.size() > 0) {
                        for (CharacterRecord record : characterList) {
                            if (service.equals(record.service) && character.equals(record.character)) {
                                matched = true;
                                break;
                            }
                        }
                    }
                }
                // The provider call happens after the lock is released, so a pair unregistered
                // just after the check can still receive this one delivery.
                if (matched) {
                    BluetoothService.getBleCoreProvider().onBleCharacterChanged(mac, service, character, value);
                }
            }
        }
    }
}
