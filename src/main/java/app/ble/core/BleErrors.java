/*
 * Turns a numeric GATT callback status into an error object: status 3 becomes a
 * write-not-permitted error, and any other status becomes a generic error that names the code.
 */
package app.ble.core;

import com.quarirex.blelib.BleError.BleError;
import com.quarirex.blelib.BleError.BleWriteNotPermitted;

public class BleErrors {
    public static BleError fromStatus(int status) {
        switch(status) {
            case 3:
                return new BleWriteNotPermitted("Attribute write access denied");
            default:
                return new BleError("Something went wrong - status code " + status);
        }
    }
}
