/*
 * Transcoder that returns the resource untouched in mode 0. In any other mode it pulls a
 * ByteBuffer out of the resource, turns it into a byte array and wraps that in a0_2. IDENTITY is
 * the shared mode-0 instance.
 */
package image.transcode;

import a0.j_2;

import cz.aldetor.cpsk.fragment.ByteGrid;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import n.k;

import p.h0_2;

import w.a0_2;

public final class ByteBufferTranscoder implements Transcoder {
    public static final ByteBufferTranscoder IDENTITY = new ByteBufferTranscoder(0);
    public final int mode;

    public ByteBufferTranscoder(int i) {
        this.mode = i;
    }

    @Override // image.transcode.Transcoder
    public final h0_2 transcode(h0_2 resource, k options) {
        switch (this.mode) {
            case 0:
                return resource;
            default: {
                // Working on a read-only view leaves the source buffer's position and limit
                // unchanged.
                ByteBuffer asReadOnlyBuffer = ((j_2) ((a0.d) resource.get()).a.b).a.d.asReadOnlyBuffer();
                AtomicReference bufferRef = j0.b.a;
                ByteGrid byteGrid;
                if (!asReadOnlyBuffer.isReadOnly() && asReadOnlyBuffer.hasArray()) {
                    byte[] array = asReadOnlyBuffer.array();
                    int arrayOffset = asReadOnlyBuffer.arrayOffset();
                    int limit = asReadOnlyBuffer.limit();
                    byteGrid = new ByteGrid(arrayOffset, limit, 1, array);
                } else {
                    byteGrid = null;
                }
                byte[] bArr;
                // The backing array is reused only when the grid reports width 0 and a height
                // equal to the array's full length. Every other case copies.
                if (byteGrid != null && byteGrid.width == 0 && byteGrid.height == ((byte[]) byteGrid.cells).length) {
                    bArr = asReadOnlyBuffer.array();
                } else {
                    ByteBuffer asReadOnlyBuffer2 = asReadOnlyBuffer.asReadOnlyBuffer();
                    bArr = new byte[asReadOnlyBuffer2.limit()];
                    ((Buffer) asReadOnlyBuffer2).position(0);
                    asReadOnlyBuffer2.get(bArr);
                }
                return new a0_2(bArr);
            }
        }
    }
}
