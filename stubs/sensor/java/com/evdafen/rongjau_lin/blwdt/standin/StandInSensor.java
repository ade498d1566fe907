/*
 * The constructor builds the GATT services, with a 0x2902 configuration descriptor on every
 * notifying characteristic, and hands one scan result to the shadow scanner. It also registers an
 * interceptor that connects at once when in range or parks the attempt in pendingGatt. accept puts
 * a Link in front of the app's callback, so each read is answered from valueOf with the current
 * fields and each characteristic write reaches written, which changes state; writing 0xFF to
 * 0xFF16 then streams the log. advance steps clockMs through each due reading or log time in
 * order, and send notifies only while gatt holds a connection and that characteristic's 0x2902
 * descriptor holds the enable value.
 */
package com.evdafen.rongjau_lin.blwdt.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.evdafen.rongjau_lin.blwdt.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stands in for the Bluetooth LE pressure/temperature sensor device (there is none on these
 * machines). Each instance plays one sensor over Robolectric's Bluetooth shadows, following
 * shared/sensor-protocol.md: it advertises, accepts connections, offers its GATT services, answers
 * reads, acts on writes and sends notifications. Every byte it sends is computed from the public
 * fields below, which tests and the start example set; time passes only through advance(ms).
 */
public class StandInSensor {
    private static final int COMPANY_CODE = 0x010C;
    private static final int FORMAT_SINT32 = 0x10, UNIT_PSI = 0x27A5, NAMESPACE_SIG = 0x01;
    private static final int PACKET_BYTES = 20;                 // ATT MTU 23 less the 3-byte header
    private static final int LOG_MEMORY = 128 * 1024, LOG_MEMORY_OVERWRITE = 124 * 1024;
    private static final int LINK_LOSS = 8;                     // HCI connection timeout
    private static final int ACTIVE = 1, STOPPED = 2, COMPLETED = 3;
    private static final int RSSI = -60;

    public final BluetoothDevice device;
    public final boolean logging;
    public String name, serial, manufacturer = "Stand-in", model = "SIM-1", firmware = "1.0.0";
    public double pressurePsi = 25.0, temperatureC = 21.5, zeroPsi = 0;
    public int battery = 85, exponent = -2, updateRateS = 0, measureIntervalMs = 1000;
    // Data-log state (sheet: 0xFF10 service)
    public int status = 0, recordMode = 0, extTemp = 1, logIntervalMs = 1000, password = -1, storage = 0;
    public long startTime, endTime, totalLogs;
    public final ArrayList<byte[]> logs = new ArrayList<>();
    public long clockMs = System.currentTimeMillis();
    private boolean inRange = true;

    private final ArrayList<BluetoothGattService> services = new ArrayList<>();
    private long nextReadingAt = clockMs + measureIntervalMs, nextLogAt;
    private BluetoothGatt gatt, pendingGatt;
    private BluetoothGattCallback app;

    /** A sensor advertising from now on; serial numbers have five characters. */
    public StandInSensor(String address, String name, String serial, boolean logging) {
        this.name = name;
        this.serial = serial;
        this.logging = logging;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);

        BluetoothGattService sensor = service(0x18FF);
        BluetoothGattCharacteristic pressure = characteristic(sensor, 0xFF01, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
        descriptor(pressure, 0x2904);
        descriptor(pressure, 0x2901);
        characteristic(sensor, 0xFF02, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(sensor, 0xFF03, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(sensor, 0xFF04, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(sensor, 0xFF05, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattService info = service(0x180A);
        for (int id : new int[]{0x2A29, 0x2A24, 0x2A25, 0x2A26})
            characteristic(info, id, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(service(0x180F), 0x2A19, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        if (logging) {
            int r = BluetoothGattCharacteristic.PROPERTY_READ, w = BluetoothGattCharacteristic.PROPERTY_WRITE,
                    n = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            BluetoothGattService log = service(0xFF10);
            int[][] layout = {{0xFF11, r | w | n}, {0xFF12, r | w}, {0xFF13, r | w}, {0xFF14, r}, {0xFF15, r | w},
                    {0xFF16, w | n}, {0xFF17, w}, {0xFF18, r}, {0xFF19, r | w}, {0xFF1A, r | w}, {0xFF1B, r | w}};
            for (int[] c : layout)
                characteristic(log, c[0], c[1]);
        }

        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            if (inRange)
                accept(newGatt);
            else
                pendingGatt = newGatt; // the attempt waits until the sensor is back in range
        });
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(scanResult());
    }

    /** Sends the present advertisement to every scan already running. */
    public void advertise() {
        ScanResult result = scanResult();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            callback.onLeScan(device, RSSI, result.getScanRecord().getBytes());
    }

    /**
     * Lets ms pass: every measurement interval the readings are notified, and while a session is
     * active a record is logged every logging interval.
     */
    public void advance(long ms) {
        long end = clockMs + ms;
        while (true) {
            long next = Math.min(nextReadingAt, status == ACTIVE ? nextLogAt : Long.MAX_VALUE);
            if (next > end)
                break;
            clockMs = next;
            if (next == nextReadingAt) {
                for (int id : new int[]{0xFF01, 0xFF02, 0xFF03, 0x2A19})
                    send(id, null);
                nextReadingAt += measureIntervalMs;
            }
            if (status == ACTIVE && next == nextLogAt) {
                logRecord();
                nextLogAt += logIntervalMs;
            }
        }
        clockMs = end;
    }

    /** The link drops (the sensor went out of range or was switched off). */
    public void dropLink() {
        gatt = null;
        shadowOf(device).simulateGattConnectionChange(LINK_LOSS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Out of range, connection attempts wait; back in range, a waiting attempt connects. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (inRange && pendingGatt != null)
            accept(pendingGatt);
    }

    /** A waiting connection attempt times out. */
    public void failPendingConnect() {
        BluetoothGatt attempt = pendingGatt;
        pendingGatt = null;
        if (attempt != null)
            shadowOf(attempt).getGattCallback().onConnectionStateChange(attempt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(app));
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(c);
                BluetoothGattDescriptor config = c.getDescriptor(uuid(0x2902));
                if (config != null)
                    config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
        }
        gatt = newGatt;
        pendingGatt = null;
        shadowGatt.notifyConnection(device.getAddress());
    }

    /** Sits in front of the app's callback on one connection: sees its reads and writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt)
                gatt = null;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            c.setValue(valueOf(c));
            app.onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            d.setValue(valueOf(d));
            app.onDescriptorRead(g, d, status, d.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            written(shortUuid(c.getUuid()), value);
            app.onCharacteristicWrite(g, c, status);
            if (shortUuid(c.getUuid()) == 0xFF16 && value[0] == (byte) 0xFF)
                sendLogs();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (shortUuid(d.getUuid()) == 0x2901) {
                name = new String(d.getValue(), StandardCharsets.UTF_8);
                shadowOf(device).setName(name);
            }
            app.onDescriptorWrite(g, d, status);
        }
    }

    private void written(int id, byte[] value) {
        long v = unsigned(value);
        switch (id) {
            case 0xFF01: if (v == 0) zeroPsi = pressurePsi; break;
            case 0xFF05: updateRateS = (int) v; break;
            case 0xFF11: status = (int) v; break;
            case 0xFF12:
                startTime = v;
                status = ACTIVE;
                logs.clear();
                totalLogs = 0;
                nextLogAt = clockMs + logIntervalMs;
                break;
            case 0xFF13:
                endTime = v;
                status = STOPPED;
                break;
            case 0xFF15: recordMode = (int) v; break;
            case 0xFF17:
                if (value[0] == (byte) 0xFF) {
                    logs.clear();
                    totalLogs = 0;
                }
                break;
            case 0xFF19: logIntervalMs = (int) v; break;
            case 0xFF1A: password = (int) v - 1; break;
            case 0xFF1B: storage = (int) v; break;
        }
    }

    private byte[] valueOf(BluetoothGattCharacteristic c) {
        switch (shortUuid(c.getUuid())) {
            case 0xFF01: return le(Math.round(reading() / Math.pow(10, exponent)), 4);
            case 0xFF02: return le(Math.round(temperatureC * 256), 2);
            case 0xFF03: return le(clockMs / 1000, 4);
            case 0xFF04: return le(measureIntervalMs, 2);
            case 0xFF05: return le(updateRateS, 2);
            case 0x2A29: return manufacturer.getBytes(StandardCharsets.UTF_8);
            case 0x2A24: return model.getBytes(StandardCharsets.UTF_8);
            case 0x2A25: return serial.getBytes(StandardCharsets.UTF_8);
            case 0x2A26: return firmware.getBytes(StandardCharsets.UTF_8);
            case 0x2A19: return le(battery, 1);
            case 0xFF11: return le(status, 1);
            case 0xFF12: return le(startTime, 4);
            case 0xFF13: return le(endTime, 4);
            case 0xFF14: return le(totalLogs, 4);
            case 0xFF15: return le(recordMode, 1);
            case 0xFF18: return le(extTemp, 1);
            case 0xFF19: return le(logIntervalMs, 4);
            case 0xFF1A: return le(password + 1, 2);
            case 0xFF1B: return le(storage, 1);
        }
        return c.getValue();
    }

    private byte[] valueOf(BluetoothGattDescriptor d) {
        switch (shortUuid(d.getUuid())) {
            case 0x2904: // presentation format: format, exponent, unit, namespace, description
                return ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put((byte) FORMAT_SINT32)
                        .put((byte) exponent).putShort((short) UNIT_PSI).put((byte) NAMESPACE_SIG).array();
            case 0x2901: return name.getBytes(StandardCharsets.UTF_8);
        }
        return d.getValue();
    }

    /** Notifies a characteristic (its present value when value is null) if the app subscribed. */
    private void send(int id, byte[] value) {
        BluetoothGattCharacteristic c = find(id);
        BluetoothGattDescriptor config = c == null ? null : c.getDescriptor(uuid(0x2902));
        if (gatt == null || config == null || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
            return;
        c.setValue(value != null ? value : valueOf(c));
        app.onCharacteristicChanged(gatt, c);
    }

    private void logRecord() {
        int size = recordSize();
        int capacity = (storage == 0 ? LOG_MEMORY : LOG_MEMORY_OVERWRITE) / size;
        ByteBuffer record = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        if (recordMode != 1)
            record.put(le(Math.round(reading() * 256), 3));
        if (recordMode != 0)
            record.put(le(Math.round(temperatureC * 256), 2));
        logs.add(record.array());
        totalLogs++;
        if (logs.size() > capacity)
            logs.remove(0); // overwrite oldest
        if (storage == 0 && logs.size() == capacity) {
            status = COMPLETED;
            send(0xFF11, null);
        }
    }

    /** Get data: the records, as many whole ones per packet as fit, then one record of all FF. */
    private void sendLogs() {
        int size = recordSize(), perPacket = PACKET_BYTES / size;
        for (int i = 0; i < logs.size(); i += perPacket) {
            ByteBuffer packet = ByteBuffer.allocate(Math.min(perPacket, logs.size() - i) * size);
            for (int j = i; j < Math.min(i + perPacket, logs.size()); j++)
                packet.put(logs.get(j));
            send(0xFF16, packet.array());
        }
        byte[] end = new byte[size];
        Arrays.fill(end, (byte) 0xFF);
        send(0xFF16, end);
    }

    private int recordSize() {
        return recordMode == 2 ? 8 : 4;
    }

    private double reading() {
        return pressurePsi - zeroPsi;
    }

    /** The scan record of the sheet, from the present state. */
    private ScanResult scanResult() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        String productCode = RuntimeEnvironment.getApplication().getString(logging ? R.string.prod_code_gen2_dl_str : R.string.prod_code_gen2_str);
        ByteBuffer record = ByteBuffer.allocate(23 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);                      // flags
        record.put((byte) 13).put((byte) 0xFF).putShort((short) COMPANY_CODE)        // manufacturer data
                .put((byte) Integer.parseInt(productCode, 16)).put(new byte[3])
                .put(le(Math.round(reading() * 256), 3)).put(le(Math.round(temperatureC * 256), 2)).put((byte) battery);
        record.put((byte) 3).put((byte) 0x03).putShort((short) 0x18FF);              // service UUID
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);    // complete local name
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), RSSI, SystemClock.elapsedRealtimeNanos());
    }

    private BluetoothGattService service(int id) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, int id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(new byte[0]); // the shadow answers reads only of a non-null value; reads fill it in
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            descriptor(c, 0x2902);
        service.addCharacteristic(c);
        return c;
    }

    private void descriptor(BluetoothGattCharacteristic c, int id) {
        BluetoothGattDescriptor d = new BluetoothGattDescriptor(uuid(id),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        d.setValue(new byte[0]);
        c.addDescriptor(d);
    }

    private BluetoothGattCharacteristic find(int id) {
        for (BluetoothGattService service : services)
            if (service.getCharacteristic(uuid(id)) != null)
                return service.getCharacteristic(uuid(id));
        return null;
    }

    private static byte[] le(long value, int bytes) {
        byte[] result = new byte[bytes];
        for (int i = 0; i < bytes; i++)
            result[i] = (byte) (value >> (8 * i));
        return result;
    }

    private static long unsigned(byte[] value) {
        long result = 0;
        for (int i = value.length - 1; i >= 0; i--)
            result = (result << 8) | (value[i] & 0xFF);
        return result;
    }

    private static UUID uuid(int shortUuid) {
        return new UUID(((long) shortUuid << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    private static int shortUuid(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
    }
}
