// Stand-in for EasyModbus, which no registry reached here serves: the Modbus TCP client that
// mdsGas and mdsGasReset call, with only the members they call. The Modbus work is handed on to
// j2mod; register addresses and values are the same as EasyModbus's (unit 1, addresses from 0).
package de.re.easymodbus.modbusclient;

import com.ghgande.j2mod.modbus.ModbusIOException;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import de.re.easymodbus.exceptions.ModbusException;

import java.io.IOException;

public class ModbusClient {
    private static final int UNIT_ID = 1;

    private final String ipAddress;
    private final int port;
    private int connectionTimeout = 1000;
    private ModbusTCPMaster master;

    public ModbusClient(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /** Connect and read timeout, in milliseconds. */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void Connect() throws IOException {
        master = new ModbusTCPMaster(ipAddress, port, connectionTimeout, false);
        try {
            master.connect();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public boolean isConnected() {
        return master != null && master.isConnected();
    }

    public String getipAddress() {
        return ipAddress;
    }

    public int[] ReadHoldingRegisters(int startingAddress, int quantity) throws ModbusException, IOException {
        Register[] registers = call(() -> master.readMultipleRegisters(UNIT_ID, startingAddress, quantity));
        int[] values = new int[registers.length];
        for (int i = 0; i < registers.length; i++) {
            values[i] = registers[i].toShort();
        }
        return values;
    }

    public void WriteSingleRegister(int startingAddress, int value) throws ModbusException, IOException {
        call(() -> master.writeSingleRegister(UNIT_ID, startingAddress, new SimpleRegister(value)));
    }

    public void Disconnect() throws IOException {
        if (master != null) {
            master.disconnect();
        }
    }

    private interface Request<T> {
        T send() throws com.ghgande.j2mod.modbus.ModbusException;
    }

    /** j2mod reports a lost connection as ModbusIOException and a device's refusal as ModbusException. */
    private <T> T call(Request<T> request) throws ModbusException, IOException {
        if (!isConnected()) {
            throw new IOException("connection error");
        }
        try {
            return request.send();
        } catch (ModbusIOException e) {
            throw new IOException(e.getMessage(), e);
        } catch (com.ghgande.j2mod.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage());
        }
    }
}
