/*
 * Stand-in for an NFC sticker (a device), written for this project. It plays the platform's tag
 * service (android.nfc.INfcTag) for one simulated sticker, so that the platform's own Ndef and
 * NdefFormatable classes read, write and format it. A sticker is NDEF-formatted when it is not
 * formatable and has room (size > 0). Robolectric's BasicTagTechnology shadow connects without
 * asking the tag service, so the tag comes already connected to its NDEF technology, as the
 * service would leave it; a MIFARE Classic sticker never gets connected, as on phones whose NFC
 * chip can't use Classic.
 */
package device;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class NfcSticker extends INfcTag.Default {
    public final byte[] id;
    public NdefMessage message;
    public final boolean writable;
    public final int size;
    public boolean formatable;
    public final boolean classic;

    public NfcSticker(byte[] id, NdefMessage message, boolean writable, int size, boolean formatable, boolean classic) {
        this.id = id;
        this.message = message;
        this.writable = writable;
        this.size = size;
        this.formatable = formatable;
        this.classic = classic;
    }

    private boolean ndef() { return !formatable && size > 0; }

    /** The Tag that the phone sees when this sticker is tapped. */
    public Tag tag() {
        Bundle ndefExtras = new Bundle();
        ndefExtras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, size);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, classic ? Ndef.TYPE_MIFARE_CLASSIC : Ndef.TYPE_2);
        List<Integer> list = new ArrayList<>(List.of(TagTechnology.NFC_A));
        if (classic) list.add(TagTechnology.MIFARE_CLASSIC);
        if (ndef()) list.add(TagTechnology.NDEF);
        else if (formatable) list.add(TagTechnology.NDEF_FORMATABLE);
        int[] techs = list.stream().mapToInt(Integer::intValue).toArray();
        Bundle[] extras = new Bundle[techs.length];
        for (int i = 0; i < techs.length; i++) extras[i] = techs[i] == TagTechnology.NDEF ? ndefExtras : new Bundle();
        Tag tag = new Tag(id, techs, extras, 1, 0, this);
        if (!classic && techs.length > 1) tag.setConnectedTechnology(techs[techs.length - 1]);
        return tag;
    }

    /**
     * Always present here; a real sticker stops being present once it leaves the field.
     */
    @Override public boolean isPresent(int handle) { return true; }

    @Override public boolean isNdef(int handle) { return ndef(); }

    @Override public NdefMessage ndefRead(int handle) { return message; }

    @Override public int ndefWrite(int handle, NdefMessage msg) {
        if (!writable || msg.toByteArray().length > size) return ErrorCodes.ERROR_IO;
        message = msg;
        return ErrorCodes.SUCCESS;
    }

    @Override public int formatNdef(int handle, byte[] key) {
        if (!formatable) return ErrorCodes.ERROR_IO;
        formatable = false;
        return ErrorCodes.SUCCESS;
    }

    /**
     * Always up to date here, so a Tag kept from an earlier tap still works; the platform's
     * service rejects a stale cookie.
     */
    @Override public boolean isTagUpToDate(long cookie) { return true; }
}
