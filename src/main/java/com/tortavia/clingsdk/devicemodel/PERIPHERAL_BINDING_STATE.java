/*
 * Int codes 0 through 5 for a peripheral's binding state; 0 is UNKNOWN, which is also what an int
 * field holds before anything assigns it.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_BINDING_STATE {
        public static final int PERIPHERAL_BINDING_STATE_UNKNOWN = 0;           
        public static final int PERIPHERAL_BINDING_STATE_NOT_CONNECTED = 1;
        public static final int PERIPHERAL_BINDING_STATE_COMM_ERROR = 2;    
        public static final int PERIPHERAL_BINDING_STATE_AUTHORIZED = 3;       
        public static final int PERIPHERAL_BINDING_STATE_AUTHORIZING = 4;       
        public static final int PERIPHERAL_BINDING_STATE_NOT_AUTHORIZED = 5;       
}
