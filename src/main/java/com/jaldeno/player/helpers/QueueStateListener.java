package com.jaldeno.player.helpers;

public interface QueueStateListener {
    void refreshQueue();
}
