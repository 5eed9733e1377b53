// Stand-in for Tensura's IExistence: an entity's EP, magicules, aura, spiritual health and awakening.
package io.github.manasmods.tensura.storage.ep;

public interface IExistence {
    double getEP();

    void setEP(double ep);

    double getGainedEP();

    void setGainedEP(double gainedEP);

    double getMagicule();

    void setMagicule(double magicule);

    double getAura();

    void setAura(double aura);

    double getSpiritualHealth();

    void setSpiritualHealth(double spiritualHealth);

    boolean isSkippingEPDrop();

    void setSkippingEPDrop(boolean skipping);

    boolean isTrueDemonLord();

    void setTrueDemonLord(boolean trueDemonLord);

    boolean isTrueHero();

    void setTrueHero(boolean trueHero);

    void markDirty();
}
