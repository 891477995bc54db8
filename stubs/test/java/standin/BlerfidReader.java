package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the BLERFID reader, a device that can't be had here, hooked into Robolectric's
 * Bluetooth shadows. While it is on it advertises as "BLERFID" to every running LE scan, accepts
 * GATT connections with service ff20 (write ff21, notify ff22 with descriptor 0x2902), and answers
 * each "FAF8 TTTT LLLL CC ..." frame written to ff21 on its own thread, after the write returns,
 * with a notification "FAF8 TTTT 000E payload" zero-padded to 20 bytes. The answers are the app's
 * parsers (BLETool, BLEToolEngineering) read backwards, not a vendor's specification. Stop and
 * start frames get no answer. Tests and the start switch it on and off, put a tag in range and
 * read the frames it heard.
 */
public class BlerfidReader {
    public static final UUID SERVICE = UUID.fromString("f000ff20-0451-4000-b000-000000000000");
    public static final UUID WRITE = UUID.fromString("f000ff21-0451-4000-b000-000000000000");
    public static final UUID NOTIFY = UUID.fromString("f000ff22-0451-4000-b000-000000000000");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public int battery = 0x7D0;
    public int moduleType = 0xA1;
    public String firmware = "12";
    public String hardware = "03";
    public int rssi = -48;
    /** Every frame written to ff21, in hex, answered or not. */
    public final List<String> heard = new CopyOnWriteArrayList<>();
    private volatile boolean on;
    private volatile String epc;
    private volatile String tid;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean advertising = new AtomicBoolean();
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService advertiser = Executors.newSingleThreadScheduledExecutor();

    public BlerfidReader(Context context, String address) {
        this.address = address;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("BLERFID");
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        advertiser.scheduleWithFixedDelay(() -> {
            if (on && advertising.compareAndSet(false, true)) main.post(this::advertise);
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    public void powerOn() {
        on = true;
    }

    /** The reader stops advertising and answering; a link it had is left to the phone's watchdog. */
    public void powerOff() {
        on = false;
    }

    public void putTag(String epc, String tid) {
        this.tid = tid;
        this.epc = epc;
    }

    public void takeTagAway() {
        epc = null;
    }

    public void close() {
        on = false;
        advertiser.shutdownNow();
        radio.shutdownNow();
    }

    /** One advertisement at a time reaches the main thread, however long it is kept busy. */
    private void advertise() {
        advertising.set(false);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            if (on && shadowOf(adapter).getLeScanCallbacks().contains(callback)) {
                callback.onLeScan(device, rssi, new byte[0]);
            }
        }
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        AtomicBoolean notifying = new AtomicBoolean();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying.set(Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                heard.add(hex(frame));
                app.onCharacteristicWrite(g, c, status);
                if (on && notifying.get() && !shadow.isClosed()) {
                    radio.execute(() -> {
                        for (String payload : answer(frame)) {
                            byte[] value = bytes(frame, payload);
                            if (!on || shadow.isClosed()) return;
                            notify.setValue(value);
                            app.onCharacteristicChanged(g, notify);
                        }
                    });
                }
            }
        });
        if (on) main.post(() -> shadow.notifyConnection(address));
    }

    /** The payloads the reader sends back for one frame, none for a frame it doesn't answer. */
    private List<String> answer(byte[] frame) {
        List<String> payloads = new ArrayList<>();
        String hex = hex(frame);
        if (hex.length() < 16 || !hex.startsWith("FAF8")) return payloads;
        String trans = hex.substring(4, 8);
        int length = Integer.parseInt(hex.substring(8, 12), 16);
        int command = Integer.parseInt(hex.substring(12, 14), 16);
        switch (command) {
            case 0x13:
                payloads.add(String.format("0%03X", battery));
                break;
            case 0x05:
                payloads.add(String.format("%02X", moduleType) + firmware + hardware);
                break;
            case 0x01: case 0x02: case 0x03: case 0x07: case 0x08: case 0x1F:
                payloads.add(hex.substring(16, 16 + 2 * (length - 4)));
                break;
            case 0x04:
                if (epc != null) {
                    payloads.add(epc);
                    payloads.add(epc);
                }
                break;
            case 0x17:
                if (epc != null) payloads.add("000D".equals(trans) ? tid : "");
                break;
            case 0x28:
                payloads.add("01");
                break;
        }
        return payloads;
    }

    private static byte[] bytes(byte[] frame, String payload) {
        String hex = "FAF8" + hex(frame).substring(4, 8) + "000E" + payload;
        byte[] out = new byte[20];
        for (int i = 0; i < hex.length() / 2 && i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
