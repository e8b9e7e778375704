/*
 * Constants for building MIoT spec calls: parameter keys, service instance ids, and property and
 * action ids that only have meaning within a service.
 */
package com.xiaomi.mijia;

public interface IMIoTSpec {
    String MIOT_SPEC_PARAM_DID = "did"; // String
    String MIOT_SPEC_PARAM_SIID = "siid"; // Integer, Service Instance Id
    String MIOT_SPEC_PARAM_PIID = "piid"; // Integer, Property Instance Id
    String MIOT_SPEC_PARAM_AIID = "aiid"; // Integer, Action Instance Id

    int ACTION_EXE_ERROR = -1;
    int ACTION_LAPTOP_TURN_ON = 1;
    int ACTION_LAPTOP_TURN_OFF = 2;
    int ACTION_LAPTOP_SLEEP_MODE_ON = 3;

    int PROPERTY_LAPTOP_STATUS_NONE = -1;
    int PROPERTY_LAPTOP_STATUS = 1;
    /**
     * Property ids are per service, so laptop status and CPU temperature can both be 1 under
     * different siids.
     */
    int PROPERTY_CPU_TEMPERATURE = 1;

    int PROPERTY_BATTERY_LEVEL = 1;
    int PROPERTY_CHARGING_STATE = 2;
    /**
     * Status codes are meaningful only per property, so value() is not unique; AC_POWER and
     * LAPTOP_WAKING_UP are both 1.
     */
    public enum Property {
        BATTERY_POWER(2),
        AC_POWER(1),

        LAPTOP_WAKING_UP(1),
        LAPTOP_POWER_OFF(2),
        LAPTOP_SLEEP(3),
        LAPTOP_SHUTTING_DOWN(4),
        LAPTOP_GOING_SLEEP(6),
        LAPTOP_RUNNING(8);

        private final int status;

        Property(int status) {
            this.status = status;
        }

        public int value() {
            return status;
        }
    }

    /**
     * value() is the siid put into requests; LAPTOP gives 2.
     */
    enum Service {
        DEVICE_INFORMATION(1),
        LAPTOP(2),
        CPU_MANAGEMENT(3),
        BATTERY(4);

        private final int siid;

        Service(int siid) {
            this.siid = siid;
        }

        public int value() {
            return siid;
        }
    }
}
