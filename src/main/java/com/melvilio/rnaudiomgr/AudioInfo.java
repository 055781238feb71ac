/*
 * Holds one audio row read from MediaStore plus its album-art locations. Equality and hashing use
 * only id, so sets treat two records with the same id as one, whatever their other fields.
 */
package com.melvilio.rnaudiomgr;

public class AudioInfo {
    /**
     * MediaStore row id, and the only field that equals and hashCode look at.
     */
    public long id;
    public String artist;//艺术家
    public String title;//歌曲名
    public String album;//专辑名
    public long albumId;//专辑id
    public long duration;//时长
    public String path;//路径
    public String uri;
    public String fileName;
    public long size;//文件大小

    public String albumArt;//专辑图(base64字符串)
    public String albumArtPath;
    public String albumArtUri;

    @Override
    public String toString() {
        return "AudioInfo{" +
                "id=" + id +
                ", artist='" + artist + '\'' +
                ", title='" + title + '\'' +
                ", album='" + album + '\'' +
                ", albumId=" + albumId +
                ", duration=" + duration +
                ", path='" + path + '\'' +
                ", uri='" + uri + '\'' +
                ", fileName='" + fileName + '\'' +
                ", size=" + size +
                ", albumArt='" + albumArt + '\'' +
                ", albumArtPath='" + albumArtPath + '\'' +
                ", albumArtUri='" + albumArtUri + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits. For id 5 the result is 31*7+5 = 222, which stays
        // consistent with equals because that also compares only id.
        int result = 7;
        result = 31 * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if ((obj == null) || !(obj instanceof AudioInfo)) {
            return false;
        }

        AudioInfo other = (AudioInfo) obj;
        return other.id == this.id;
    }
}
