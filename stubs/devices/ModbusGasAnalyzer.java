// Stand-in for the Modbus TCP gas analyzer (not rebuilt) that mdsGas and mdsGasReset drive: j2mod's
// Modbus TCP slave on this machine's loopback address, unit 1, holding registers from address 0
// with the values given, which reads return and writes change. mdsGasReset needs port 502.
//   ModbusGasAnalyzer <port> <register 0> <register 1> ...
package devices;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;

public class ModbusGasAnalyzer implements AutoCloseable {
    private final SimpleProcessImage registers = new SimpleProcessImage(1);
    private final ModbusSlave slave;

    public ModbusGasAnalyzer(int port, int... values) throws ModbusException {
        for (int value : values) {
            registers.addRegister(new SimpleRegister(value));
        }
        slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
        slave.addProcessImage(1, registers);
        slave.open();
    }

    /** The value the holding register at this address holds now. */
    public int register(int address) {
        return registers.getRegister(address).getValue();
    }

    @Override
    public void close() {
        ModbusSlaveFactory.close(slave);
    }

    public static void main(String[] args) throws Exception {
        int[] values = new int[args.length - 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(args[i + 1]);
        }
        new ModbusGasAnalyzer(Integer.parseInt(args[0]), values);
        System.out.println("ModbusGasAnalyzer listening on port " + args[0]);
        Thread.currentThread().join();
    }
}
