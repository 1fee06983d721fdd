package com.prilenex.triples.game.ninja;

public class Time {
    private static long lastNanos =  System.nanoTime();
    public static float deltaTime;
    public static void update(){
        // Measures from the previous call; GameThread makes one before its loop starts.
        deltaTime = (System.nanoTime()-lastNanos)/1000000000f; // (현재 시간 - 이전 시간)/10억 = 델타 타임
        lastNanos = System.nanoTime();
    }
}
