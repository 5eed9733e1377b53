// Stand-in for FTB Library's Icon: the base of the icons quest objects and types show.
package dev.ftb.mods.ftblibrary.icon;

public abstract class Icon {
}
