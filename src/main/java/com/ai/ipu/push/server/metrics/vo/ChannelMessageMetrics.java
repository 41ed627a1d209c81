/*
 * Keeps running totals for one channel's traffic: every message read and written, business-level
 * messages read and written, the business bytes in each direction, and exceptions. Each total
 * starts at zero and grows only through its increment method. The matching getter reads it back,
 * and nothing resets it.
 */
package com.ai.ipu.push.server.metrics.vo;

public class ChannelMessageMetrics {
    /** 读消息：消息数 **/
    private long readCount = 0;
    /** 写消息：消息数 **/
    private long writeCount = 0;
    /** 读业务：消息数 **/
    private long bizReadCount = 0;
    /** 写业务：消息数 **/
    private long bizWriteCount = 0;
    /** 读业务：字节 **/
    private long bizReadByteCount = 0;
    /** 写业务：字节 **/
    private long bizWriteByteCount = 0;
    /** 异常：异常数 **/
    private long exceptionCount = 0;

    /**
     * 读消息：消息数+1
     */
    public void incrementRead() {
        // This raw read count and the business read count are separate fields changed by separate
        // calls, so one message bumps both only if the caller invokes both methods.
        this.readCount += 1;
    }

    /**
     * 写消息：消息数+1
     */
    public void incrementWrite() {
        this.writeCount += 1;
    }

    public long getReadCount() {
        return this.readCount;
    }

    public long getWriteCount() {
        return this.writeCount;
    }

    /**
     * 读业务：消息数+1
     */
    public void incrementBizRead() {
        this.bizReadCount += 1;
    }

    /**
     * 写业务：消息数+1
     */
    public void incrementBizWrite() {
        this.bizWriteCount += 1;
    }

    public long getBizReadCount() {
        return this.bizReadCount;
    }

    public long getBizWriteCount() {
        return this.bizWriteCount;
    }

    /**
     * 读业务：字节+n
     */
    public void incrementBizReadByte(long bizReadByte) {
        // Adds the given length instead of one, so calls with 100 and then 512 take the total from
        // 0 to 612.
        this.bizReadByteCount += bizReadByte;
    }

    /**
     * 写业务：字节+n
     */
    public void incrementBizWriteByte(long bizWriteByte) {
        this.bizWriteByteCount += bizWriteByte;
    }

    public long getBizReadByteCount() {
        return this.bizReadByteCount;
    }

    public long getBizWriteByteCount() {
        return this.bizWriteByteCount;
    }

    /**
     * 写异常：异常数+1
     */
    public void incrementException() {
        this.exceptionCount += 1;
    }

    public long getExceptionCount() {
        return this.exceptionCount;
    }
}
