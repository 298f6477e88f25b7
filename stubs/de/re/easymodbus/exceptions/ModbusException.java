// Stand-in for EasyModbus, which no registry reached here serves: the exception that the
// register calls of ModbusClient throw when the device answers with a Modbus error.
package de.re.easymodbus.exceptions;

public class ModbusException extends Exception {
    public ModbusException(String message) {
        super(message);
    }
}
