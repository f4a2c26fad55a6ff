package com.jaldeno.player.service;

// The playback service's calls; songs cross it as their library ids.
interface IPlaybackService {
    void open(in long[] list, int position, boolean shuffle);
    void enqueue(in long[] list);
    void play();
    void pause();
    void stop();
    void next();
    void prev();
    boolean isPlaying();
    long duration();
    long position();
    long getAudioId();
    long[] getQueue();
    void setQueuePosition(int index);
    void moveQueueItem(int from, int to);
    void removeTrack(long id);
    void clearQueue();
    void startSleepTimer(long millis);
    void stopSleepTimer();
    long getSleepTimerRemaining();
}
