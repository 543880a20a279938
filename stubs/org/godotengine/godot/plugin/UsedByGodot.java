/*
 * Stand-in for the Godot engine's plugin API (org.godotengine:godot 4.6): marks a plugin method
 * that the game's scripts may call.
 */
package org.godotengine.godot.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UsedByGodot {
}
