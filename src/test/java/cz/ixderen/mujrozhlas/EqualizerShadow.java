/*
 * Reads the stock shadow's answer into a buffer of at least 16 bytes and hands back only the vsize
 * bytes the framework asked for. For example, with vsize 2 and a four-byte answer, the first two
 * bytes are copied and 2 is returned.
 */
package cz.ixderen.mujrozhlas;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * The device's equalizer for Robolectric: its stock shadow answers some short values (band level,
 * current preset) in four bytes where the framework reads two, and fails. This one hands over only
 * as many bytes as were asked for; the values are little-endian, so the short comes first.
 */
@Implements(Equalizer.class)
public class EqualizerShadow extends ShadowEqualizer {
    @Override
    @Implementation
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        byte[] wide = new byte[Math.max(vsize, 16)];
        int size = super.native_getParameter(psize, param, wide.length, wide);
        System.arraycopy(wide, 0, value, 0, vsize);
        return Math.min(size, vsize);
    }
}
