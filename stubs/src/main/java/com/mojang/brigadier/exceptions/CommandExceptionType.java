// Stand-in for Mojang's Brigadier CommandExceptionType (com.mojang.brigadier.exceptions), written for this project.
package com.mojang.brigadier.exceptions;

/** Marker for the kinds of command errors. */
public interface CommandExceptionType {
}
