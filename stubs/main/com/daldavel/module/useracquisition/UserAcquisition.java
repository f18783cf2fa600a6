// Stand-in for the user-acquisition (invite) library (com.daldavel.module.useracquisition.UserAcquisition).
// It reaches no server: invite links are made from the user and game world, campaign progress counts the
// friends recorded in memory through addJoinedFriend, and the QR code of the invite link (encoded by
// ZXing) comes as a grey-scale PNG image.
package com.daldavel.module.useracquisition;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class UserAcquisition {

    private static final int CELL_PIXELS = 4;

    private static UserAcquisition instance = null;
    /** vid -> friends who joined through that user's invite */
    private static final Map<String, Integer> joinedFriends = new HashMap<String, Integer>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private UserAcquisition() {
    }

    public static synchronized UserAcquisition getInstance(Activity activity) {
        if (instance == null) {
            instance = new UserAcquisition();
        }
        return instance;
    }

    /** Records a friend who joined through vid's invite (as the invite server would); for tests. */
    public static synchronized void addJoinedFriend(String vid) {
        Integer count = joinedFriends.get(vid);
        joinedFriends.put(vid, count == null ? 1 : count + 1);
    }

    public void setLogged(boolean isLogged) {
    }

    public void requestUAData(String vid, String uid, String did, String world, String language,
                              final UserAcquisitionInterface.OnRequestUADataListener listener) {
        // C2SModulePromotion sends a request only with a vid and a game world.
        String link = "https://invite.example/" + world + "/" + vid + (language == null ? "" : "?lang=" + language);
        String hivemsgLink = "hivemsg://invite?world=" + world + "&vid=" + vid;
        int joined;
        synchronized (UserAcquisition.class) {
            Integer count = joinedFriends.get(vid);
            joined = count == null ? 0 : count;
        }
        Campaign[] each = {
                new Campaign("Invite a friend", "5 gems for each friend who joins", "https://img.example/invite.png",
                        item("gem", 5), joined, 10)};
        Campaign[] stage = {
                new Campaign("Friends at level 20", "A booster when 3 friends reach level 20", "https://img.example/stage.png",
                        null, 0, 3)};
        final UAData answer = new UAData(link, hivemsgLink, pngOf(link), each, stage);
        final UAResult result = new UAResult(0, "success");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestUADataListener(result, answer);
            }
        });
    }

    private static JSONObject item(String id, int quantity) {
        try {
            return new JSONObject().put("id", id).put("quantity", quantity);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A grey-scale PNG of the QR code of text, CELL_PIXELS pixels a module. */
    static byte[] pngOf(String text) {
        try {
            BitMatrix cells = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
            int size = cells.getWidth() * CELL_PIXELS;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    raw.write(cells.get(x / CELL_PIXELS, y / CELL_PIXELS) ? 0x00 : 0xFF);
                }
            }
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(idat);
            deflater.write(raw.toByteArray());
            deflater.close();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, size);
            writeInt(header, size);
            header.write(new byte[] {8, 0, 0, 0, 0});
            writeChunk(png, "IHDR", header.toByteArray());
            writeChunk(png, "IDAT", idat.toByteArray());
            writeChunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
