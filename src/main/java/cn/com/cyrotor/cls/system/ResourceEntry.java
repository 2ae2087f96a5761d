/*
 * Holds one pack file's name and bytes, as returned by GameConstants.loadEntry.
 */
package cn.com.cyrotor.cls.system;

/**
 * 图片包中的一项：文件名与文件内容。
 */
public final class ResourceEntry {
    public final String name;
    public final byte[] data;

    public ResourceEntry(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
