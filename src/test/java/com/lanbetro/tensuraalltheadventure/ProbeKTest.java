package com.lanbetro.tensuraalltheadventure;

import java.nio.file.Path;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProbeKTest {
    @Test
    void probe(@TempDir Path dir) {
        GameHost host = GameHost.boot(dir);
        var p = host.joinPlayer("ProbeK3");
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 20000; i++) host.server().tickServer();
        System.out.println("server-only 20000: " + (System.currentTimeMillis() - t0));
        t0 = System.currentTimeMillis();
        host.tick(20000);
        System.out.println("full 20000: " + (System.currentTimeMillis() - t0));
        host.stop();
    }
}
