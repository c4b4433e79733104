package com.garmeren.android.transfer;

/**
 * Listener handed to TransferMgr.download. Downloads are not carried out yet, so it has no
 * hooks.
 */
public interface TransferDownloadListener {
}
