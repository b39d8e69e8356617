package com.bralevex.app;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

/**
 * A plain stand-in for a device's native memory, which the host (Robolectric on the JVM) lacks:
 * Fresco writes each fetched image into a NativeMemoryChunk, whose bytes a device keeps through
 * libimagepipeline.so, a library built for Android devices only. Here no library is loaded and each
 * chunk's bytes are kept in a Java array, found by the address that the chunk hands its native
 * methods (an address may carry an offset into the chunk).
 */
@Implements(NativeMemoryChunk.class)
public class HeapMemoryChunk {
    private static final TreeMap<Long, byte[]> chunks = new TreeMap<>();
    private static long nextAddress = 1;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized long nativeAllocate(int size) {
        long address = nextAddress;
        nextAddress += size;
        chunks.put(address, new byte[size]);
        return address;
    }

    @Implementation
    protected static synchronized void nativeFree(long address) {
        chunks.remove(address);
    }

    @Implementation
    protected static synchronized void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
        Map.Entry<Long, byte[]> chunk = chunks.floorEntry(address);
        System.arraycopy(chunk.getValue(), (int) (address - chunk.getKey()), array, offset, count);
    }

    @Implementation
    protected static synchronized void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
        Map.Entry<Long, byte[]> chunk = chunks.floorEntry(address);
        System.arraycopy(array, offset, chunk.getValue(), (int) (address - chunk.getKey()), count);
    }

    @Implementation
    protected static synchronized void nativeMemcpy(long destination, long source, int count) {
        byte[] bytes = new byte[count];
        nativeCopyToByteArray(source, bytes, 0, count);
        nativeCopyFromByteArray(destination, bytes, 0, count);
    }

    @Implementation
    protected static synchronized byte nativeReadByte(long address) {
        Map.Entry<Long, byte[]> chunk = chunks.floorEntry(address);
        return chunk.getValue()[(int) (address - chunk.getKey())];
    }
}
