/*
 * Immutable message carrying a photo poll's flag, answer position, question, description and photo
 * paths. The constructor's position becomes answerLocation, and the caller's path list reference
 * is kept.
 */
package com.garmeren.module.zorro;

import java.util.List;

/**
 * 图片投票创建关于图片预览页向创建页发送的消息
 */

public class PhotoPreviewFragmentEvent {
    public final int flag;
    public final int answerLocation;
    public final String question;
    public final String description;
    public final List<String> pathString;

    public PhotoPreviewFragmentEvent(int flag, int position, String question, String distription, List<String> pathString) {
        this.flag = flag;
        this.answerLocation = position;
        this.question = question;
        this.description = distription;
        this.pathString = pathString;
    }
}
