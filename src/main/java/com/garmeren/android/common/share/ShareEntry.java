/*
 * Plain holder for what a share action needs: the target plugin, title, text, link, remote and
 * local image, name and a thing field.
 */
package com.garmeren.android.common.share;

public class ShareEntry {
    public int plugin;
    public String title;
    public String content;

    public String url;
    public String image;
    public String name;
    public String localImage;
    public String thing;

    public ShareEntry() {
    }

    /**
     * Sets every field except thing, which stays null.
     */
    public ShareEntry(int plugin, String title, String content, String url, String image, String name,
                      String localImage) {
        this.plugin = plugin;
        this.title = title;
        this.content = content;
        this.url = url;
        this.image = image;
        this.name = name;
        this.localImage = localImage;
    }

    /**
     * Debug text listing the fields; plugin and thing are left out.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("title : ").append(title);
        sb.append("\ncontent : ").append(content);
        sb.append("\nurl : ").append(url);
        sb.append("\nimage : ").append(image);
        sb.append("\nname : ").append(name);
        sb.append("\nlocalImage : ").append(localImage);
        return sb.toString();
    }

}
