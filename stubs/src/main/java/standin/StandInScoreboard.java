// Stand-in for the server's implementation of org.bukkit.scoreboard.Scoreboard, with its objectives, scores and teams.
package standin;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.*;

public final class StandInScoreboard implements Scoreboard {
    private final Map<String, Obj> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Obj> slots = new EnumMap<>(DisplaySlot.class);
    private final Map<String, Tm> teams = new LinkedHashMap<>();

    /** The server's scoreboard manager: one main board, new boards on request. */
    public static final class Manager implements ScoreboardManager {
        private final StandInScoreboard main = new StandInScoreboard();

        @Override
        public Scoreboard getMainScoreboard() {
            return main;
        }

        @Override
        public Scoreboard getNewScoreboard() {
            return new StandInScoreboard();
        }
    }

    private static void check(Map<String, ?> registry, String name, Object component) {
        if (registry.get(name) != component) {
            throw new IllegalStateException("Unregistered scoreboard component");
        }
    }

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, String displayName, RenderType renderType) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Obj objective = new Obj(name, criteria, displayName, renderType);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public Objective getObjective(DisplaySlot slot) {
        return slots.get(slot);
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        Tm team = new Tm(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    @Override
    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(team -> team.entries.contains(entry)).findFirst().orElse(null);
    }

    @Override
    public void resetScores(String entry) {
        objectives.values().forEach(objective -> objective.scores.remove(entry));
    }

    /** An objective of this board. */
    public final class Obj implements Objective {
        private final String name;
        private final Criteria criteria;
        private final RenderType renderType;
        private final Map<String, Sc> scores = new LinkedHashMap<>();
        private String displayName;
        private NumberFormat numberFormat;

        Obj(String name, Criteria criteria, String displayName, RenderType renderType) {
            this.name = name;
            this.criteria = criteria;
            this.displayName = displayName;
            this.renderType = renderType;
        }

        /**
         * Like the other getters of this class, this still answers after unregister; Bukkit's
         * objective getters throw IllegalStateException once it is unregistered.
         */
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String displayName) {
            check(objectives, name, this);
            this.displayName = displayName;
        }

        @Override
        public Criteria getTrackedCriteria() {
            return criteria;
        }

        @Override
        public RenderType getRenderType() {
            return renderType;
        }

        @Override
        public DisplaySlot getDisplaySlot() {
            return slots.entrySet().stream().filter(e -> e.getValue() == this).map(Map.Entry::getKey).findFirst().orElse(null);
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            check(objectives, name, this);
            slots.values().remove(this);
            if (slot != null) {
                slots.put(slot, this);
            }
        }

        @Override
        public Score getScore(String entry) {
            check(objectives, name, this);
            return scores.containsKey(entry) ? scores.get(entry) : new Sc(this, entry);
        }

        /** The scores that are set, in the order they were first set. */
        public Map<String, Score> scores() {
            return new LinkedHashMap<>(scores);
        }

        @Override
        public void unregister() {
            check(objectives, name, this);
            objectives.remove(name);
            slots.values().remove(this);
        }

        @Override
        public NumberFormat numberFormat() {
            return numberFormat;
        }

        @Override
        public void numberFormat(NumberFormat format) {
            check(objectives, name, this);
            this.numberFormat = format;
        }
    }

    /** A score of one entry in one objective; it joins the objective when first set. */
    public final class Sc implements Score {
        private final Obj objective;
        private final String entry;
        private int value;
        private Component customName;
        private NumberFormat numberFormat;

        Sc(Obj objective, String entry) {
            this.objective = objective;
            this.entry = entry;
        }

        /** The score the objective holds for this entry, created when missing. */
        private Sc held() {
            check(objectives, objective.name, objective);
            return objective.scores.computeIfAbsent(entry, key -> this);
        }

        /**
         * Reads without the registration check that held() makes, so getScore, isScoreSet and the
         * other readers still work after the objective is unregistered; Bukkit throws
         * IllegalStateException for those.
         */
        private Sc set() {
            return objective.scores.get(entry);
        }

        @Override
        public String getEntry() {
            return entry;
        }

        @Override
        public int getScore() {
            return set() == null ? 0 : set().value;
        }

        @Override
        public void setScore(int score) {
            held().value = score;
        }

        @Override
        public boolean isScoreSet() {
            return set() != null;
        }

        @Override
        public Component customName() {
            return set() == null ? null : set().customName;
        }

        @Override
        public void customName(Component name) {
            held().customName = name;
        }

        @Override
        public NumberFormat numberFormat() {
            return set() == null ? null : set().numberFormat;
        }

        @Override
        public void numberFormat(NumberFormat format) {
            held().numberFormat = format;
        }
    }

    /** A team of this board; an entry is in at most one team of the board. */
    public final class Tm implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
        private String prefix = "";
        private String suffix = "";

        Tm(String name) {
            this.name = name;
        }

        /**
         * Getters of this team still answer after unregister; Bukkit's team getters throw
         * IllegalStateException then.
         */
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public void setPrefix(String prefix) {
            check(teams, name, this);
            // Turns null into an empty prefix, where Bukkit's team rejects null with
            // IllegalArgumentException.
            this.prefix = prefix == null ? "" : prefix;
        }

        @Override
        public String getSuffix() {
            return suffix;
        }

        @Override
        public void setSuffix(String suffix) {
            check(teams, name, this);
            // Null becomes empty here; Bukkit rejects it.
            this.suffix = suffix == null ? "" : suffix;
        }

        @Override
        public void addEntry(String entry) {
            check(teams, name, this);
            teams.values().forEach(team -> team.entries.remove(entry));
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            check(teams, name, this);
            return entries.remove(entry);
        }

        @Override
        public boolean hasEntry(String entry) {
            return entries.contains(entry);
        }

        @Override
        public Set<String> getEntries() {
            return new LinkedHashSet<>(entries);
        }

        @Override
        public int getSize() {
            return entries.size();
        }

        @Override
        public OptionStatus getOption(Option option) {
            return options.getOrDefault(option, OptionStatus.ALWAYS);
        }

        @Override
        public void setOption(Option option, OptionStatus status) {
            check(teams, name, this);
            options.put(option, status);
        }

        @Override
        public void unregister() {
            check(teams, name, this);
            teams.remove(name);
        }
    }
}
