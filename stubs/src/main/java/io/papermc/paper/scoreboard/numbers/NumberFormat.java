// Stand-in for the Paper API's io.papermc.paper.scoreboard.numbers.NumberFormat (blank and fixed formats).
package io.papermc.paper.scoreboard.numbers;

import net.kyori.adventure.text.ComponentLike;
import standin.StandInNumberFormat;

public interface NumberFormat {
    static NumberFormat blank() {
        return new StandInNumberFormat(null);
    }

    static NumberFormat fixed(ComponentLike component) {
        return new StandInNumberFormat(component.asComponent());
    }
}
