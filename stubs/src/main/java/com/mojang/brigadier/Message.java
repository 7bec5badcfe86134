// Stand-in for Mojang's Brigadier Message (com.mojang.brigadier), written for this project.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
