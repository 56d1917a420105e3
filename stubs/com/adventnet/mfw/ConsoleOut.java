package com.adventnet.mfw;

/**
 * Stand-in for the hosting server's ConsoleOut: writes to standard output.
 */
public class ConsoleOut {

    public static void print(String message) {
        System.out.print(message);
        System.out.flush();
    }

    public static void println(String message) {
        System.out.println(message);
    }
}
