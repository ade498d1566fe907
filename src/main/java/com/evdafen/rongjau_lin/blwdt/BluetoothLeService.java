/*
 * Runs every Bluetooth LE exchange with the sensors through one FIFO of GATT operations shared by
 * all sensors. Connect and disconnect requests arrive as broadcasts to its own receiver, while
 * bound screens call the public methods; both paths add GattOp entries and call nextOp, which
 * starts at most one operation and then waits for it. Each GATT callback is reposted to the
 * main-thread handler. There opDone clears currentOp, apply or written decode the value into the
 * Sensor, a broadcast reports it and nextOp starts the next entry. After service discovery it
 * queues device-info reads, descriptor reads, first readings, notification enables and, for
 * data-logging sensors, the logging settings.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.evdafen.rongjau_lin.blwdt.model.Sensor;
import com.evdafen.rongjau_lin.blwdt.utilities.CharacteristicReadManager;
import com.evdafen.rongjau_lin.blwdt.utilities.CharacteristicUpdateManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Talks to the sensors in SensorManager.sensors over Bluetooth LE for every screen: connects and
 * reconnects them, reads and follows their values into the Sensor fields, writes what the screens
 * change, and reports each event as one of the broadcasts Globals.getGattUpdateIntentFilter()
 * lists (with the extra "sensorAddress"). GATT operations run one at a time; GATT callbacks are
 * handled on the main thread. UUIDs and byte layouts follow the sensor's interface sheet.
 */
public class BluetoothLeService extends Service {
    private static final String ACTION = "com.example.bluetooth.le.";
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the sensor start sending notifications.
     */
    private static final UUID CLIENT_CONFIG = uuid(0x2902);

    /**
     * Hands bound clients in the same process the service object itself, so they call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /** One GATT operation: a read when value is null, otherwise a write of value. */
    private static class GattOp {
        Sensor sensor;
        /**
         * Every caller of queue sets at most one of characteristic and descriptor, and queue drops
         * entries with neither. nextOp checks the descriptor first.
         */
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        byte[] value;
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending operations for all sensors in arrival order. Only nextOp removes entries from the
     * front; dropOps removes a sensor's entries.
     */
    private final ArrayList<GattOp> ops = new ArrayList<>();
    /**
     * The one operation awaiting its callback, across all sensors. It is non-null from the moment
     * nextOp starts it until opDone or dropOps clears it, and while it is set nextOp starts
     * nothing.
     */
    private GattOp currentOp;

    @Override
    public void onCreate() {
        super.onCreate();
        // Any action in this filter other than the three checked in onReceive passes through it
        // with no effect.
        registerReceiver(receiver, Globals.getGattUpdateIntentFilter());
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Sensor sensor = findSensor(intent.getStringExtra("sensorAddress"));
            // Unknown or missing addresses give a null sensor and are ignored. A connect request
            // for a sensor that already has a gatt is also ignored, which covers one that is still
            // connecting.
            if ((ACTION + "ACTION_CONNECT_SENSOR").equals(action) && sensor != null && sensor.gatt == null)
                connect(sensor);
            else if ((ACTION + "ACTION_DISCONNECT_SENSOR").equals(action) && sensor != null)
                disconnect(sensor);
            else if ((ACTION + "ACTION_DISCONNECT_ALL").equals(action))
                for (Sensor s : new ArrayList<>(SensorManager.sensors))
                    disconnect(s);
        }
    };

    public void ReadCharacteristic(Sensor sensor, BluetoothGattCharacteristic characteristic) {
        // If another operation is in flight, nextOp returns at once and this read waits its turn
        // in ops.
        queue(sensor, characteristic, null, null);
        nextOp();
    }

    /** Writing int32 0 to the pressure characteristic makes the present reading the zero. */
    public void SetZeroPressure(Sensor sensor) {
        // If discovery found no pressure characteristic, both targets are null and queue drops
        // this write.
        queue(sensor, sensor.pressureCharacteristic, null, new byte[4]);
        nextOp();
    }

    public void SetDescriptorPressureUser(Sensor sensor, String name) {
        // Sent as plain UTF-8 bytes; onDescriptorRead decodes the descriptor the same way into
        // name and userDescription.
        queue(sensor, null, sensor.descriptorPrsUser, name.getBytes(StandardCharsets.UTF_8));
        nextOp();
    }

    public void SetUpdateRate(Sensor sensor) {
        // Two bytes, low first, matching how unsigned() reads them back. For example, updateRate
        // 1000 (0x03E8) is sent as {0xE8, 0x03}.
        queue(sensor, sensor.updateRateCharacteristic, null, new byte[]{(byte) sensor.updateRate, (byte) (sensor.updateRate >> 8)});
        nextOp();
    }

    /**
     * Writes the first characteristic of CharacteristicUpdateManager's queue (to SensorManager.sensor,
     * whose screens queue them); each completed write calls this again until the queue is empty.
     */
    public void checkQueueForWrite() {
        if (!CharacteristicUpdateManager.targetCharacteristics.isEmpty()) {
            // The head is only read here, not removed. written() removes it once the write
            // succeeds and then either calls this again or broadcasts
            // DONE_WRITING_CHARACTERISTICS.
            BluetoothGattCharacteristic characteristic = CharacteristicUpdateManager.targetCharacteristics.get(0);
            queue(SensorManager.sensor, characteristic, null, characteristic.getValue());
            nextOp();
        }
    }

    private void connect(Sensor sensor) {
        // Stays true until the first connection-state callback reaches connectionChanged.
        // autoConnect false asks for a direct connection attempt.
        sensor.callingConnect = true;
        sensor.gatt = sensor.device.connectGatt(this, false, gattCallback);
    }

    private void disconnect(Sensor sensor) {
        // Cleared before the disconnect request so that the disconnected callback takes the close
        // branch in connectionChanged rather than reconnecting.
        sensor.isSelected = false;
        if (sensor.gatt != null && sensor.isConnected)
            sensor.gatt.disconnect(); // the disconnected callback closes it
        else
            close(sensor);
    }

    private void close(Sensor sensor) {
        // Pending operations go first, because nextOp reads op.sensor.gatt, which is nulled just
        // below.
        dropOps(sensor);
        if (sensor.gatt != null)
            sensor.gatt.close();
        sensor.gatt = null;
        sensor.isConnected = false;
        sensor.callingConnect = false;
        sensor.isSelected = false;
        // Sent even when the sensor never connected, so screens learn that it is gone either way.
        broadcast(ACTION + "ACTION_GATT_DISCONNECTED_CLOSED", sensor, null);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            // GATT callbacks arrive off the main thread. Posting every one to this handler means
            // ops, currentOp and the Sensor fields are only changed on the main thread.
            handler.post(() -> connectionChanged(gatt, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            handler.post(() -> servicesDiscovered(gatt));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristicDone(gatt, characteristic, status, false, false);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            characteristicDone(gatt, characteristic, BluetoothGatt.GATT_SUCCESS, false, true);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristicDone(gatt, characteristic, status, true, false);
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // Copied before posting, because the descriptor object's value can change before the
            // posted task runs.
            final byte[] value = copy(descriptor.getValue());
            handler.post(() -> {
                Sensor sensor = sensorFor(gatt);
                // Runs before the sensor check, so an operation whose sensor lookup fails still
                // releases the queue.
                opDone(descriptor);
                if (sensor != null && status == BluetoothGatt.GATT_SUCCESS) {
                    // Byte 1 of the standard presentation-format descriptor is the signed decimal
                    // exponent; for example 0xFD gives -3, so later raw pressures are scaled by
                    // 10^-3.
                    if (descriptor == sensor.pressureFormatDescriptor)
                        sensor.pressureExponent = value[1];
                    else if (descriptor == sensor.descriptorPrsUser)
                        sensor.name = sensor.userDescription = new String(value, StandardCharsets.UTF_8);
                    broadcast(ACTION + "ACTION_DATA_AVAILABLE", sensor, null);
                }
                nextOp();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                opDone(descriptor);
                nextOp();
            });
        }
    };

    private void connectionChanged(BluetoothGatt gatt, int newState) {
        Sensor sensor = sensorFor(gatt);
        if (sensor == null)
            return;
        // Any state change ends the connect attempt that connect() flagged.
        sensor.callingConnect = false;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            sensor.isConnected = true;
            sensor.hasConnected = true;
            sensor.reconnectAttempts = 0;
            broadcast(ACTION + "ACTION_GATT_CONNECTED", sensor, null);
            // Discovery answers through onServicesDiscovered, which posts to servicesDiscovered.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            sensor.resetConnectedStatus();
            // Operations queued for the old connection can't complete, so they are discarded along
            // with any in-flight one.
            dropOps(sensor);
            broadcast(ACTION + "ACTION_GATT_DISCONNECTED", sensor, null);
            // Only sensors still selected reconnect. disconnect() clears isSelected first, so a
            // requested disconnect ends in close instead.
            if (sensor.isSelected && sensor.reconnectAttempts < Globals.MAX_RECONNECT_ATTEMPTS) {
                if (sensor.reconnectAttempts == 0)
                    sensor.hasReconnectMessage = true;
                sensor.reconnectAttempts++;
                Log.i(Globals.APP_TAG, "Reconnecting to " + sensor.address + ", attempt " + sensor.reconnectAttempts);
                // The old gatt is closed before connect() replaces sensor.gatt, and sensorFor then
                // ignores any late callbacks from it.
                gatt.close();
                connect(sensor);
                broadcast("com.example.blwdt.ACTION_ATTEMPTING_RECONNECT", sensor, null);
            } else
                close(sensor);
        }
        // dropOps may have cleared currentOp, so other sensors' queued operations are restarted
        // here.
        nextOp();
    }

    private void servicesDiscovered(BluetoothGatt gatt) {
        Sensor sensor = sensorFor(gatt);
        if (sensor == null)
            return;
        // Matching uses only bits 32–47 of each UUID, the 16-bit part of a Bluetooth base UUID. If
        // two characteristics share those bits, the later one overwrites the earlier.
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                switch (shortUuid(c.getUuid())) {
                    case 0xFF01:
                        sensor.pressureCharacteristic = c;
                        sensor.pressureFormatDescriptor = c.getDescriptor(uuid(0x2904));
                        sensor.descriptorPrsUser = c.getDescriptor(uuid(0x2901));
                        break;
                    case 0xFF02: sensor.temperatureCharacteristic = c; break;
                    case 0xFF03: sensor.timestampCharacteristic = c; break;
                    case 0xFF04: sensor.intervalCharacteristic = c; break;
                    case 0xFF05: sensor.updateRateCharacteristic = c; break;
                    case 0x2A29: sensor.manufacturerCharacteristic = c; break;
                    case 0x2A24: sensor.modelCharacteristic = c; break;
                    case 0x2A25: sensor.serialNumberCharacteristic = c; break;
                    case 0x2A26: sensor.firmwareCharacteristic = c; break;
                    case 0x2A19: sensor.batteryCharacteristic = c; break;
                    case 0xFF11: sensor.dataLogEnabledChar = c; break;
                    case 0xFF12: sensor.dataLogStartTimeChar = c; break;
                    case 0xFF13: sensor.dataLogEndTimeChar = c; break;
                    case 0xFF14: sensor.dataLogNumberLogsChar = c; break;
                    case 0xFF15: sensor.dataLogRecordModeChar = c; break;
                    case 0xFF16: sensor.dataLogGetDataChar = c; break;
                    case 0xFF17: sensor.dataLogEraseDataChar = c; break;
                    case 0xFF18: sensor.dataLogHasExtTempChar = c; break;
                    case 0xFF19: sensor.dataLogIntervalChar = c; break;
                    case 0xFF1A: sensor.dataLogPwChar = c; break;
                    case 0xFF1B: sensor.dataLogStorageStrategyChar = c; break;
                }
            }
        }
        sensor.hasWatchlist = sensor.updateRateCharacteristic != null;
        // Data logging is detected from the 0xFF10 service itself, while watchlist support rests
        // on the update-rate characteristic alone.
        sensor.hasDataLogging = gatt.getService(uuid(0xFF10)) != null;
        broadcast(ACTION + "ACTION_GATT_SERVICES_DISCOVERED", sensor, null);

        // Null entries for characteristics the sensor lacks are skipped by queue, so every list
        // here may name missing ones.
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{sensor.manufacturerCharacteristic,
                sensor.modelCharacteristic, sensor.serialNumberCharacteristic, sensor.firmwareCharacteristic,
                sensor.batteryCharacteristic, sensor.updateRateCharacteristic})
            queue(sensor, c, null, null);
        // The format descriptor is read before the first pressure value is queued. Until it
        // arrives, apply ignores pressure values, because the exponent is still unknown.
        queue(sensor, null, sensor.pressureFormatDescriptor, null);
        queue(sensor, null, sensor.descriptorPrsUser, null);
        // One read of each so the readings show before the first notification
        queue(sensor, sensor.pressureCharacteristic, null, null);
        queue(sensor, sensor.temperatureCharacteristic, null, null);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{sensor.pressureCharacteristic,
                sensor.temperatureCharacteristic, sensor.timestampCharacteristic, sensor.batteryCharacteristic})
            enableNotification(sensor, c);
        if (sensor.hasDataLogging) {
            enableNotification(sensor, sensor.dataLogEnabledChar);
            enableNotification(sensor, sensor.dataLogGetDataChar);
            // The storage read comes last: when it arrives, data logging is loaded.
            for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{sensor.dataLogEnabledChar,
                    sensor.dataLogStartTimeChar, sensor.dataLogEndTimeChar, sensor.dataLogNumberLogsChar,
                    sensor.dataLogRecordModeChar, sensor.dataLogHasExtTempChar, sensor.dataLogIntervalChar,
                    sensor.dataLogPwChar, sensor.dataLogStorageStrategyChar})
                queue(sensor, c, null, null);
            // Set now, before any of these reads complete; apply copies it into
            // dataLoggingIsLoaded only when the storage-strategy read arrives.
            sensor.dataloggingServRead = true;
        }
        // Starts the chain; each completion callback then starts the next entry until the queue is
        // empty.
        nextOp();
    }

    private void enableNotification(Sensor sensor, BluetoothGattCharacteristic characteristic) {
        // setCharacteristicNotification only turns on local delivery. The descriptor write tells
        // the sensor to send. A missing descriptor leaves both targets null, so queue drops the
        // write.
        if (characteristic != null && sensor.gatt.setCharacteristicNotification(characteristic, true))
            queue(sensor, null, characteristic.getDescriptor(CLIENT_CONFIG), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Reads, notifications and writes of characteristics; the value is taken before it can change. */
    private void characteristicDone(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                    final int status, final boolean written, final boolean notified) {
        final byte[] value = copy(characteristic.getValue());
        handler.post(() -> {
            Sensor sensor = sensorFor(gatt);
            // Notifications are not queued operations. Without this check, a notification for the
            // characteristic of a pending read would end that read early.
            if (!notified)
                opDone(characteristic);
            if (sensor != null && status == BluetoothGatt.GATT_SUCCESS) {
                if (written)
                    written(sensor, characteristic, value);
                else {
                    // Only successful reads and notifications reach this line; written values go
                    // through written() instead.
                    CharacteristicReadManager.remove(characteristic);
                    String action = apply(sensor, characteristic, value, notified);
                    // Only the data-log download characteristic forwards its raw bytes, as the
                    // extra "dataArrayBytes".
                    broadcast(action, sensor, characteristic == sensor.dataLogGetDataChar ? value : null);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS)
                Log.e(Globals.APP_TAG, "GATT operation failed on " + characteristic.getUuid() + ", status " + status);
            // Also runs after notifications, where it starts something only if no operation is in
            // flight.
            nextOp();
        });
    }

    /** A completed write updates the field it stands for and leaves CharacteristicUpdateManager's queue. */
    private void written(Sensor sensor, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Checked before removal, so that only writes taken from CharacteristicUpdateManager's
        // queue continue that queue below.
        boolean queued = CharacteristicUpdateManager.targetCharacteristics.contains(characteristic);
        CharacteristicUpdateManager.remove(characteristic);
        String action;
        if (characteristic == sensor.dataLogEraseDataChar) {
            sensor.dataLogNumberLogsVal = 0;
            action = ACTION + "ACTION_DATALOG_ERASED";
        } else if (characteristic == sensor.dataLogStartTimeChar) {
            sensor.dataLogEnabledVal = Globals.SessionStatus.ACTIVE;
            sensor.dataLogStartTimeVal = unsigned(value);
            action = ACTION + "ACTION_DATALOG_STARTED";
        } else if (characteristic == sensor.dataLogEndTimeChar) {
            sensor.dataLogEnabledVal = Globals.SessionStatus.STOPPED;
            sensor.dataLogEndTimeVal = unsigned(value);
            action = ACTION + "ACTION_DATALOG_STOPPED";
        } else if (characteristic == sensor.dataLogEnabledChar || characteristic == sensor.dataLogRecordModeChar
                || characteristic == sensor.dataLogIntervalChar || characteristic == sensor.dataLogPwChar
                || characteristic == sensor.dataLogStorageStrategyChar)
            action = apply(sensor, characteristic, value, false);
        else
            action = null;
        if (action != null)
            broadcast(action, sensor, null);
        if (queued) {
            // An empty queue ends the batch; otherwise the next write goes to
            // SensorManager.sensor.
            if (CharacteristicUpdateManager.targetCharacteristics.isEmpty())
                broadcast(ACTION + "DONE_WRITING_CHARACTERISTICS", sensor, null);
            else
                checkQueueForWrite();
        }
    }

    /** Puts a characteristic's value into its Sensor field and gives the action to broadcast. */
    private String apply(Sensor sensor, BluetoothGattCharacteristic characteristic, byte[] value, boolean notified) {
        switch (shortUuid(characteristic.getUuid())) {
            case 0xFF01:
                // The sentinel lies outside the byte range an exponent can have, so it can only
                // mean unread. The value is dropped, and DATA_AVAILABLE is still returned.
                if (sensor.pressureExponent == -65536) // exponent not read yet
                    break;
                // The raw four bytes become a signed int32 before scaling. For example,
                // {0x18,0xFC,0xFF,0xFF} gives 0xFFFFFC18 = -1000, and with exponent -3 the result
                // is -1.0.
                sensor.lastPrecisePressure = (int) unsigned(value) * Math.pow(10, sensor.pressureExponent);
                sensor.pressure = Globals.updateWindowHits(sensor, sensor.highPrecisionMode);
                sensor.lastUpdatedPressure = sensor.pressure;
                sensor.pressureRead = true;
                sensor.checkIfHasLoaded();
                break;
            case 0xFF02:
                // Signed 16 bits in units of 1/256; for example, bytes {0x00, 0x19} give 6400 /
                // 256 = 25.0.
                sensor.temperature = (short) unsigned(value) / 256.0;
                sensor.temperatureRead = true;
                sensor.checkIfHasLoaded();
                break;
            case 0xFF03: sensor.setLatestTimestamp((int) unsigned(value)); break;
            case 0xFF05: sensor.updateRate = (short) unsigned(value); break;
            case 0x2A19: sensor.batteryLevel = (int) unsigned(value); break;
            case 0x2A29: sensor.manufacturer = new String(value, StandardCharsets.UTF_8); break;
            case 0x2A24: sensor.modelNumber = new String(value, StandardCharsets.UTF_8); break;
            case 0x2A25:
                sensor.serialNumber = new String(value, StandardCharsets.UTF_8);
                // loadSettings is reached only once the serial number has been read.
                sensor.loadSettings(this);
                break;
            case 0x2A26: sensor.firmware = new String(value, StandardCharsets.UTF_8); break;
            case 0xFF11:
                Globals.SessionStatus previous = sensor.dataLogEnabledVal;
                // The received number is used directly as the ordinal of SessionStatus.
                sensor.dataLogEnabledVal = Globals.SessionStatus.values()[(int) unsigned(value)];
                // COMPLETED is reported only on a notified change into it; reads and repeated
                // notifications report ENABLED.
                if (notified && previous != Globals.SessionStatus.COMPLETED && sensor.dataLogEnabledVal == Globals.SessionStatus.COMPLETED)
                    return ACTION + "ACTION_DATALOG_COMPLETED";
                return ACTION + "ACTION_DATALOG_ENABLED";
            case 0xFF12: sensor.dataLogStartTimeVal = unsigned(value); break;
            case 0xFF13: sensor.dataLogEndTimeVal = unsigned(value); break;
            case 0xFF14:
                sensor.dataLogNumberLogsVal = (int) unsigned(value);
                return ACTION + "ACTION_DATALOG_NUM_LOGS";
            case 0xFF15:
                sensor.dataLogRecordModeVal = (int) unsigned(value);
                return ACTION + "ACTION_DATALOG_RECORD_MODE";
            case 0xFF16: return ACTION + "ACTION_DATALOG_GET_DATA";
            case 0xFF18: sensor.dataLogHasExtTempVal = (int) unsigned(value); break;
            case 0xFF19:
                sensor.dataLogIntervalVal = (int) unsigned(value);
                return ACTION + "ACTION_DATALOG_INTERVAL";
            case 0xFF1A:
                // The sensor keeps password + 1, so its 0 (none) reads as PW_DISABLED_VAL
                sensor.dataLogPwVal = (short) (unsigned(value) - 1);
                return ACTION + "ACTION_DATALOG_PW";
            case 0xFF1B:
                sensor.dataLogStorageStrategyVal = (int) unsigned(value);
                sensor.dataLoggingIsLoaded = sensor.dataloggingServRead;
                return ACTION + "ACTION_DATALOG_STORAGE";
        }
        // Characteristics without an action of their own end here, including 0xFF04, 0xFF17 and
        // UUIDs not listed.
        return ACTION + "ACTION_DATA_AVAILABLE";
    }

    private void queue(Sensor sensor, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, byte[] value) {
        // Requests for a sensor without a live gatt, or with no target, are dropped silently.
        // Callers must call nextOp themselves to start anything.
        if (sensor == null || sensor.gatt == null || (characteristic == null && descriptor == null))
            return;
        GattOp op = new GattOp();
        op.sensor = sensor;
        op.characteristic = characteristic;
        op.descriptor = descriptor;
        op.value = value;
        ops.add(op);
    }

    /** Starts the next pending operation unless one is still waiting for its callback. */
    private void nextOp() {
        // Loops so that an operation the stack refuses to start is skipped rather than stalling
        // the queue.
        while (currentOp == null && !ops.isEmpty()) {
            GattOp op = ops.remove(0);
            BluetoothGatt gatt = op.sensor.gatt;
            currentOp = op;
            boolean started;
            if (op.descriptor != null && op.value != null) {
                op.descriptor.setValue(op.value);
                started = gatt.writeDescriptor(op.descriptor);
            } else if (op.descriptor != null)
                started = gatt.readDescriptor(op.descriptor);
            else if (op.value != null) {
                op.characteristic.setValue(op.value);
                // WRITE_TYPE_DEFAULT asks for a response, so onCharacteristicWrite arrives and
                // ends this operation through opDone.
                op.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                started = gatt.writeCharacteristic(op.characteristic);
            } else
                started = gatt.readCharacteristic(op.characteristic);
            if (!started) {
                Log.e(Globals.APP_TAG, "GATT operation could not start on " + op.sensor.address);
                // A refused operation is dropped, not retried, and no completion broadcast is sent
                // for it.
                currentOp = null;
            }
        }
    }

    private void opDone(Object target) {
        // Matched by object identity, so a callback for a different characteristic or descriptor
        // leaves the pending operation in place.
        if (currentOp != null && (currentOp.characteristic == target || currentOp.descriptor == target))
            currentOp = null;
    }

    private void dropOps(Sensor sensor) {
        for (Iterator<GattOp> iterator = ops.iterator(); iterator.hasNext(); )
            if (iterator.next().sensor == sensor)
                iterator.remove();
        // The in-flight operation is cleared too; if its callback still arrives, sensorFor no
        // longer maps it to this sensor.
        if (currentOp != null && currentOp.sensor == sensor)
            currentOp = null;
    }

    private Sensor findSensor(String address) {
        // A null address matches nothing and gives null.
        for (Sensor sensor : SensorManager.sensors)
            if (address != null && address.equals(sensor.address))
                return sensor;
        return null;
    }

    /** The sensor this gatt is the live connection of; callbacks of closed ones are ignored. */
    private Sensor sensorFor(BluetoothGatt gatt) {
        Sensor sensor = findSensor(gatt.getDevice().getAddress());
        // The identity check rejects callbacks from a gatt that reconnect replaced or close
        // discarded.
        return sensor != null && sensor.gatt == gatt ? sensor : null;
    }

    private void broadcast(String action, Sensor sensor, byte[] data) {
        Intent intent = new Intent(action);
        intent.putExtra("sensorAddress", sensor.address);
        if (data != null)
            intent.putExtra("dataArrayBytes", data);
        sendBroadcast(intent);
    }

    /** Little-endian unsigned value of all the bytes. */
    private static long unsigned(byte[] value) {
        long result = 0;
        // Starts at the last byte, so the first byte ends up lowest. For example, {0x34, 0x12}
        // gives 0x1234 = 4660, and an empty array gives 0.
        for (int i = value.length - 1; i >= 0; i--)
            result = (result << 8) | (value[i] & 0xFF);
        return result;
    }

    private static byte[] copy(byte[] value) {
        // A null value becomes an empty array, so unsigned() yields 0 and the String constructors
        // yield "".
        return value == null ? new byte[0] : value.clone();
    }

    private static UUID uuid(int shortUuid) {
        // Builds the standard Bluetooth base UUID around a 16-bit value; for example, 0x2902 gives
        // 00002902-0000-1000-8000-00805F9B34FB.
        return new UUID(((long) shortUuid << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    private static int shortUuid(UUID uuid) {
        // The inverse of uuid(): it keeps only the 16 bits above bit 32 of the high half.
        return (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
    }
}
