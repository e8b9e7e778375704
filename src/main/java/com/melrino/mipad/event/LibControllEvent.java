/*
 * Has no fields or methods, so only its type carries meaning.
 */
package com.melrino.mipad.event;

public class LibControllEvent {
}
