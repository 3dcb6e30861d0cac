// Stand-in for the Bukkit API's org.bukkit.Sound (a few of its constants; sounds are only recorded by name).
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BELL,
    BLOCK_NOTE_BLOCK_CHIME,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_ARROW_HIT_PLAYER,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    UI_BUTTON_CLICK
}
