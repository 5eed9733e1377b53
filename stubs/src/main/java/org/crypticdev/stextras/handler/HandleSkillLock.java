// Stand-in for S.T.Extras' HandleSkillLock: registers its skill-lock listener (nothing to listen to here).
package org.crypticdev.stextras.handler;

public final class HandleSkillLock {
    private HandleSkillLock() {
    }

    public static void init() {
    }
}
