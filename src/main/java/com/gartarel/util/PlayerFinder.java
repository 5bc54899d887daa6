/*
 * Locates a VLC or mpv executable for the current operating system. Each public finder chooses a
 * list of fixed install locations from the OS name and returns the first one that is executable.
 * If none is, it falls back to scanning the PATH variable, and a null result means nothing was
 * found. All methods are static, and the only shared state is the lowercased OS name.
 */
package com.gartarel.util;

import java.io.File;

public class PlayerFinder {

    /**
     * Read once when the class loads and lowercased, so the OS checks below match substrings
     * regardless of case; for example, "Windows 10" becomes "windows 10", which contains "win".
     */
    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static String findVlc() {
        String[] paths;
        // The checks run in order, so an OS name matching several tests takes the first branch,
        // and any unmatched name gets the Unix-style list.
        if (isWindows()) {
            paths = new String[]{
                    "C:\\Program Files\\VideoLAN\\VLC\\vlc.exe",
                    "C:\\Program Files (x86)\\VideoLAN\\VLC\\vlc.exe",
                    System.getenv("LOCALAPPDATA") + "\\Programs\\VideoLAN\\VLC\\vlc.exe"
            };
        } else if (isMac()) {
            paths = new String[]{
                    "/Applications/VLC.app/Contents/MacOS/VLC",
                    "/usr/local/bin/vlc",
                    System.getProperty("user.home") + "/Applications/VLC.app/Contents/MacOS/VLC"
            };
        } else if (isHaiku()) {
            paths = new String[]{
                    "/boot/system/apps/VLC/vlc",
                    "/boot/home/config/non-packaged/apps/VLC/vlc"
            };
        } else { // Linux/Solaris/Other
            paths = new String[]{
                    "/usr/bin/vlc",
                    "/usr/local/bin/vlc",
                    "/snap/bin/vlc",
                    "/var/lib/flatpak/exports/bin/org.videolan.VLC"
            };
        }

        for (String path : paths) {
            // canExecute is false for a missing file, so absent installs are skipped without a
            // separate existence check.
            if (path != null && new File(path).canExecute()) {
                return path;
            }
        }

        // PATH is scanned only after every fixed location has failed.
        return findInPath("vlc");
    }

    public static String findMpv() {
        String[] paths;
        if (isWindows()) {
            paths = new String[]{
                    "C:\\Program Files\\mpv\\mpv.exe",
                    "C:\\Program Files (x86)\\mpv\\mpv.exe",
                    System.getenv("LOCALAPPDATA") + "\\Programs\\mpv\\mpv.exe",
                    System.getProperty("user.home") + "\\scoop\\shims\\mpv.exe"
            };
        } else if (isMac()) {
            paths = new String[]{
                    "/Applications/mpv.app/Contents/MacOS/mpv",
                    "/usr/local/bin/mpv",
                    "/opt/homebrew/bin/mpv"
            };
        } else if (isHaiku()) {
            paths = new String[]{
                    "/boot/system/bin/mpv",
                    "/boot/home/config/non-packaged/bin/mpv"
            };
        } else { // Linux/Solaris/Other
            paths = new String[]{
                    "/usr/bin/mpv",
                    "/usr/local/bin/mpv",
                    "/snap/bin/mpv",
                    "/var/lib/flatpak/exports/bin/io.mpv.Mpv"
            };
        }

        for (String path : paths) {
            if (path != null && new File(path).canExecute()) {
                return path;
            }
        }

        return findInPath("mpv");
    }

    private static String findInPath(String executable) {
        String pathEnv = System.getenv("PATH");
        if (pathEnv == null) return null;

        // Windows separates PATH entries with ';' and other systems with ':'.
        String separator = isWindows() ? ";" : ":";
        String ext = isWindows() ? ".exe" : "";

        for (String dir : pathEnv.split(separator)) {
            // On Windows, "mpv" is tried as "mpv.exe" first, then as the bare name below;
            // elsewhere only the bare name is tried.
            File f = new File(dir, executable + ext);
            if (f.canExecute()) {
                return f.getAbsolutePath();
            }
            // Check without extension on Windows
            if (isWindows()) {
                f = new File(dir, executable);
                if (f.canExecute()) {
                    return f.getAbsolutePath();
                }
            }
        }

        // Null here means either PATH is unset or no directory in it holds a match.
        return null;
    }

    private static boolean isWindows() {
        return OS.contains("win");
    }

    private static boolean isMac() {
        return OS.contains("mac") || OS.contains("darwin");
    }

    private static boolean isHaiku() {
        return OS.contains("haiku");
    }
}
