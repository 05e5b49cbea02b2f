/*
 * A caller hands over an array with addArray and then calls get until it returns false; each true
 * result fills the caller's array with exactly size samples, taken first from the carried-over
 * head and then from the current array.
 */
package com.evnovio.player;

/**
 * Cuts incoming sample arrays into chunks of a fixed size; samples left over
 * from one array are kept and put in front of the next one.
 */
public class HeadBuffer {

    private int sizeBuffer;
    private short[] mainBuffer;
    /**
     * Samples of mainBuffer not yet handed out; mainBufferHead is the index of the first of them.
     */
    private int mainBufferSamples;
    private int mainBufferHead;

    private short[] headBuffer;
    private int headBufferSamples;

    public HeadBuffer(int size) {
        headBuffer = new short[size];
        headBufferSamples = 0;
        sizeBuffer = size;
    }

    /**
     * Replaces the current array without keeping its unread samples, so it must only be called
     * after get has returned false.
     */
    public void addArray(short[] array) {
        mainBuffer = array;
        mainBufferSamples = array.length;
        mainBufferHead = 0;
    }

    public boolean get(short[] buff) {
        int availableSamples = mainBufferSamples + headBufferSamples;

        // Too few samples for a full chunk, an exact fit included: the rest of the array joins the
        // head and false is returned. mainBuffer is null afterwards, so addArray must come before
        // the next get.
        if (availableSamples <= sizeBuffer) {
            System.arraycopy(
                    mainBuffer,
                    mainBufferHead,
                    headBuffer,
                    headBufferSamples,
                    mainBufferSamples);
            mainBufferHead += mainBufferSamples;
            headBufferSamples += mainBufferSamples;
            mainBufferSamples -= mainBufferSamples;
            mainBuffer = null;
            return false;
        }

        // Example with size 256, 100 carried and 1000 new: 100 plus 156 fill the first chunk, then
        // 844, 588 and 332 leave 76, which are kept.
        if (headBufferSamples > 0) {
            System.arraycopy(headBuffer, 0, buff, 0, headBufferSamples);
            System.arraycopy(
                    mainBuffer,
                    mainBufferHead,
                    buff, headBufferSamples,
                    sizeBuffer - headBufferSamples);
            mainBufferSamples -= sizeBuffer - headBufferSamples;
            mainBufferHead += sizeBuffer - headBufferSamples;
            headBufferSamples = 0;
        } else {
            System.arraycopy(mainBuffer, mainBufferHead, buff, 0, sizeBuffer);
            mainBufferSamples -= sizeBuffer;
            mainBufferHead += sizeBuffer;
        }
        return true;
    }
}
