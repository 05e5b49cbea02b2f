package com.evnovio.stethoscope.apprtc.aacCoder.ringbuf;

/**
 * Ring buffer of bytes. One slot always stays empty, so equal read and write indices mean empty,
 * never full. No method is synchronized.
 */
public class BytesRingBuffer {
    private byte[] mBuffer;
    private int mBufferLength;

    private int mReadIndex;
    private int mWriteIndex;


    private int nextIndex(int currentIndex) {
        return (currentIndex + 1) % mBufferLength;
    }

    private int prevIndex(int currentIndex) {
        return (currentIndex + mBufferLength - 1) % mBufferLength;
    }


    /**
     * 环形数据缓冲区，使用指针迭代
     * 唯一缺点：存储指定长度的数组时，需要多预留一个存储位置(即capacity=N+1)
     *
     * @param capacity Maximum number of stored elements.
     */
    public BytesRingBuffer(int capacity) {

        // The extra slot keeps full and empty apart. For example, capacity 4 allocates 5 bytes.
        this.mBufferLength = capacity + 1;
        this.mBuffer = new byte[mBufferLength];
        this.mReadIndex = 0;
        this.mWriteIndex = 0;


    }

    /**
     * Return queue size
     *
     * @return Used space in the queue
     */
    public int size() {
        // Adding the length before the modulo keeps the result non-negative after wrap. For
        // example, with length 5, write 1 and read 3 give (1+5-3)%5 = 2.
        return (this.mWriteIndex + this.mBufferLength - this.mReadIndex) % this.mBufferLength;
    }

    /**
     * Write samples into buffer. Nothing is written if the chunk doesn't fit.
     *
     * @param chunk       Data chunk
     * @param chunkLength Data length
     * @return Number of written data
     */
    public int write(byte[] chunk, int chunkLength) {
        int count = 0;
        if (chunk.length > 0 && chunkLength <= chunk.length) {
            int index = mWriteIndex;
            // Same as chunkLength <= getRemainLen(). A chunk that does not fit whole is rejected
            // and 0 is returned.
            if (getRemainLen() - chunkLength + 1 > 0) {
                for (; count < chunkLength; count++) {
                    // Write data
                    mBuffer[index] = chunk[count];
                    // Shift data push pointer
                    index = nextIndex(index);
                }
                // The write index moves only after every byte is copied.
                mWriteIndex = index;
            }
        }
        return count;
    }

    /**
     * Read data from buffer to array
     *
     * @param outputChunk Output chunk buffer
     * @param need        Number of required samples
     * @return Number of read data
     */
    public int read(byte[] outputChunk, int need) {
        int index = mReadIndex;
        int count = size();
        int i = 0;
        // Reads are all or nothing: with fewer than need stored, nothing is consumed and 0 is
        // returned.
        if (count >= need) {
            for (i = 0; i < need; ++i) {
                outputChunk[i] = mBuffer[index];
                // Shift read pointer
                index = nextIndex(index);
            }
            mReadIndex = index;


        }
        return i;
    }

    public boolean isFull() {
        return (nextIndex(mWriteIndex) == mReadIndex);
    }

    public boolean isEmpty() {
        return (mWriteIndex == mReadIndex);
    }

    public int getRemainLen() {
        // Free space excludes the reserved slot.
        return mBufferLength - 1 - size();
    }

    public void flush() {
        // Discards everything stored without clearing the array.
        mReadIndex = mWriteIndex;
    }

    public void skip(int count) {
        // Count wraps only at the array length.
        mReadIndex = (mReadIndex + count) % mBufferLength;
    }
}
