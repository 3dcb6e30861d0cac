// Stand-in for a LuckPerms server implementation: users and groups in memory behind the served API.
package standin.luckperms;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProviderBridge;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.ChatMetaNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * An in-memory LuckPerms. Users and groups hold nodes; cached meta is worked out on each call from
 * the holder and every group it inherits; each change fires a {@link UserDataRecalculateEvent} for
 * every affected loaded user, on the calling thread. The API objects are proxies that answer the
 * members LuckTAB and the console call and throw {@link UnsupportedOperationException} for others.
 */
public final class StandInLuckPerms {

    private static final String DEFAULT_GROUP = "default";
    private static volatile StandInLuckPerms installed;

    private final Map<UUID, Holder> users = new ConcurrentHashMap<>();
    private final Map<String, Holder> groups = new ConcurrentSkipListMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final LuckPerms api;

    private StandInLuckPerms() {
        final EventBus eventBus = proxy(EventBus.class, (self, m, a) -> switch (m.getName()) {
            // Both overloads end with the event class and the handler.
            case "subscribe" -> subscribe((Class<?>) a[a.length - 2], (Consumer<?>) a[a.length - 1]);
            default -> unsupported(m);
        });
        final UserManager userManager = proxy(UserManager.class, (self, m, a) -> switch (m.getName()) {
            // Only the UUID overload answers. Asking for a user by name throws here, while
            // LuckPerms' UserManager also looks up loaded users by username.
            case "getUser" -> m.getParameterTypes()[0] == UUID.class ? model(users.get((UUID) a[0])) : unsupported(m);
            default -> unsupported(m);
        });
        final GroupManager groupManager = proxy(GroupManager.class, (self, m, a) -> switch (m.getName()) {
            case "getGroup" -> model(groups.get(groupName((String) a[0])));
            // Nothing is written to storage and the returned future is already complete. The only
            // effect is a recalculation event for each loaded user that has the group in its
            // lineage.
            case "saveGroup" -> {
                changed(groups.get(((Group) a[0]).getName()));
                yield CompletableFuture.completedFuture(null);
            }
            // A no-op that completes at once, since every group already lives in memory. LuckPerms
            // itself reads groups from its storage here.
            case "loadAllGroups" -> CompletableFuture.completedFuture(null);
            case "getLoadedGroups" -> groups.values().stream().map(h -> (Group) h.model)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            default -> unsupported(m);
        });
        final NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (self, m, a) -> switch (m.getName()) {
            case "forPrefix" -> builder(NodeType.PREFIX);
            case "forSuffix" -> builder(NodeType.SUFFIX);
            case "forWeight" -> builder(NodeType.WEIGHT);
            default -> unsupported(m);
        });
        api = proxy(LuckPerms.class, (self, m, a) -> switch (m.getName()) {
            case "getEventBus" -> eventBus;
            case "getUserManager" -> userManager;
            case "getGroupManager" -> groupManager;
            case "getNodeBuilderRegistry" -> builders;
            default -> unsupported(m);
        });
        createGroup(DEFAULT_GROUP);
    }

    /** Starts a fresh, empty LuckPerms and registers it with LuckPermsProvider, replacing any earlier one. */
    public static StandInLuckPerms install() {
        final StandInLuckPerms luckPerms = new StandInLuckPerms();
        installed = luckPerms;
        LuckPermsProviderBridge.register(luckPerms.api);
        return luckPerms;
    }

    /** The LuckPerms last installed, or null before any. */
    public static StandInLuckPerms get() {
        return installed;
    }

    public LuckPerms api() {
        return api;
    }

    /** Loads a user with primary group "default" and an inheritance node for it, unless already loaded. */
    public void loadUser(final UUID uuid, final String name) {
        users.computeIfAbsent(uuid, id -> {
            final Holder user = new Holder(id, name);
            user.nodes.add(node(NodeType.INHERITANCE, DEFAULT_GROUP, 0));
            return user;
        });
    }

    public void createGroup(final String group) {
        changed(groups.computeIfAbsent(groupName(group), name -> new Holder(null, name)));
    }

    /** Gives the group a prefix, replacing its prefix at the same priority. */
    public void setPrefix(final String group, final String prefix, final int priority) {
        setMeta(group, NodeType.PREFIX, prefix, priority);
    }

    /** Gives the group a suffix, replacing its suffix at the same priority. */
    public void setSuffix(final String group, final String suffix, final int priority) {
        setMeta(group, NodeType.SUFFIX, suffix, priority);
    }

    /** Makes the group the user's primary group and only parent. */
    public void setParent(final UUID user, final String group) {
        final Holder holder = user(user);
        holder.nodes.removeIf(node -> node instanceof InheritanceNode);
        holder.nodes.add(node(NodeType.INHERITANCE, groupName(group), 0));
        holder.primaryGroup = groupName(group);
        changed(holder);
    }

    /** Adds a parent; the primary group becomes the parent with the highest weight, or stays on a tie. */
    public void addParent(final UUID user, final String group) {
        final Holder holder = user(user);
        holder.nodes.add(node(NodeType.INHERITANCE, groupName(group), 0));
        String primary = holder.primaryGroup;
        for (final Node node : holder.nodes) {
            if (node instanceof InheritanceNode parent && weightOf(parent.getGroupName()) > weightOf(primary)) {
                primary = parent.getGroupName();
            }
        }
        holder.primaryGroup = primary;
        changed(holder);
    }

    private void setMeta(final String group, final NodeType<?> type, final String value, final int priority) {
        final Holder holder = groups.get(groupName(group));
        if (holder == null) throw new IllegalArgumentException("No such group: " + group);
        holder.nodes.removeIf(node -> type.matches(node) && ((ChatMetaNode<?, ?>) node).getPriority() == priority);
        holder.nodes.add(node(type, value, priority));
        changed(holder);
    }

    private Holder user(final UUID uuid) {
        final Holder holder = users.get(uuid);
        if (holder == null) throw new IllegalArgumentException("User not loaded: " + uuid);
        return holder;
    }

    private static String groupName(final String group) {
        return group.toLowerCase(Locale.ROOT);
    }

    private static Object model(final Holder holder) {
        return holder == null ? null : holder.model;
    }

    private int weightOf(final String group) {
        final Holder holder = groups.get(group);
        return holder == null ? 0 : weight(holder).orElse(0);
    }

    private static OptionalInt weight(final Holder group) {
        return group.nodes.stream().filter(node -> node instanceof WeightNode)
                .mapToInt(node -> ((WeightNode) node).getWeight()).max();
    }

    /** The holder followed by every group it inherits, each once. */
    private Set<Holder> lineage(final Holder holder) {
        final Set<Holder> seen = new LinkedHashSet<>();
        collect(holder, seen);
        return seen;
    }

    private void collect(final Holder holder, final Set<Holder> seen) {
        if (holder == null || !seen.add(holder)) return;
        for (final Node node : holder.nodes) {
            if (node instanceof InheritanceNode parent) collect(groups.get(parent.getGroupName()), seen);
        }
    }

    /** The highest-priority prefix or suffix over the holder and what it inherits; the first found wins a tie. */
    private String meta(final Holder holder, final NodeType<?> type) {
        ChatMetaNode<?, ?> best = null;
        for (final Holder source : lineage(holder)) {
            for (final Node node : source.nodes) {
                if (!type.matches(node) || !node.getValue()) continue;
                final ChatMetaNode<?, ?> meta = (ChatMetaNode<?, ?>) node;
                if (best == null || meta.getPriority() > best.getPriority()) best = meta;
            }
        }
        return best == null ? null : best.getMetaValue();
    }

    /** Fires a recalculation for every loaded user that is or inherits the changed holder. */
    private void changed(final Holder holder) {
        for (final Holder user : users.values()) {
            if (lineage(user).contains(holder)) fire(user);
        }
    }

    private void fire(final Holder user) {
        // The event answers only getUser, getLuckPerms and getEventType. Its getData, which in
        // LuckPerms gives the user's cached data, throws here.
        final UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, (self, m, a) -> switch (m.getName()) {
            case "getUser" -> user.model;
            case "getLuckPerms" -> api;
            case "getEventType" -> UserDataRecalculateEvent.class;
            default -> unsupported(m);
        });
        for (final Subscription subscription : subscriptions) {
            if (!subscription.type().isInstance(event)) continue;
            try {
                subscription.handler().accept(event);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private EventSubscription<?> subscribe(final Class<?> type, final Consumer<?> handler) {
        final Subscription subscription = new Subscription(type, (Consumer<Object>) handler);
        subscriptions.add(subscription);
        return proxy(EventSubscription.class, (self, m, a) -> switch (m.getName()) {
            case "close" -> subscriptions.remove(subscription);
            default -> unsupported(m);
        });
    }

    private record Subscription(Class<?> type, Consumer<Object> handler) {
    }

    /** A node builder for prefix, suffix or weight nodes. */
    private static Object builder(final NodeType<?> type) {
        final Class<?> builderType = type == NodeType.PREFIX ? PrefixNode.Builder.class
                : type == NodeType.SUFFIX ? SuffixNode.Builder.class : WeightNode.Builder.class;
        final String[] text = {""};
        final int[] number = {0};
        return proxy(builderType, new Object(), (self, m, a) -> switch (m.getName()) {
            case "prefix", "suffix" -> {
                text[0] = (String) a[0];
                yield self;
            }
            case "priority", "weight" -> {
                number[0] = (Integer) a[0];
                yield self;
            }
            case "build" -> node(type, text[0], number[0]);
            default -> unsupported(m);
        });
    }

    /**
     * A granted node, equal to any other with the same key: "prefix.priority.value",
     * "suffix.priority.value", "weight.n" or "group.name".
     */
    private static Node node(final NodeType<?> type, final String text, final int number) {
        final Class<?> nodeType = type == NodeType.PREFIX ? PrefixNode.class : type == NodeType.SUFFIX ? SuffixNode.class
                : type == NodeType.WEIGHT ? WeightNode.class : InheritanceNode.class;
        final String key = type == NodeType.INHERITANCE ? "group." + text : type == NodeType.WEIGHT ? "weight." + number
                : type.name().toLowerCase(Locale.ROOT) + "." + number + "." + text;
        return (Node) proxy(nodeType, key, (self, m, a) -> switch (m.getName()) {
            case "getType" -> type;
            case "getKey" -> key;
            // Every node built here is granted, so a negated node, which LuckPerms supports,
            // cannot be made. The check on getValue in meta therefore never skips a node.
            case "getValue" -> true;
            case "getPriority", "getWeight" -> number;
            case "getMetaValue", "getGroupName" -> text;
            default -> unsupported(m);
        });
    }

    /** A user (uuid set) or a group: its nodes and the API object that serves them. */
    private final class Holder {

        private final String name;
        private final Set<Node> nodes = new CopyOnWriteArraySet<>();
        private final Object model;
        private volatile String primaryGroup = DEFAULT_GROUP;

        private Holder(final UUID uuid, final String name) {
            this.name = name;
            final NodeMap data = proxy(NodeMap.class, (self, m, a) -> switch (m.getName()) {
                case "add" -> {
                    if (!nodes.add((Node) a[0])) yield DataMutateResult.FAIL_ALREADY_HAS;
                    changed(this);
                    yield DataMutateResult.SUCCESS;
                }
                case "clear" -> {
                    // Only the overload that takes a filter is served. The plain clear, and the
                    // overloads that take contexts, throw here, unlike LuckPerms' NodeMap.
                    if (a.length != 1 || !(a[0] instanceof Predicate)) yield unsupported(m);
                    @SuppressWarnings("unchecked") final Predicate<? super Node> filter = (Predicate<? super Node>) a[0];
                    if (nodes.removeIf(filter)) changed(this);
                    yield null;
                }
                default -> unsupported(m);
            });
            final CachedMetaData meta = proxy(CachedMetaData.class, (self, m, a) -> switch (m.getName()) {
                case "getPrefix" -> meta(this, NodeType.PREFIX);
                case "getSuffix" -> meta(this, NodeType.SUFFIX);
                default -> unsupported(m);
            });
            final CachedDataManager cached = proxy(CachedDataManager.class, (self, m, a) -> switch (m.getName()) {
                case "getMetaData" -> meta;
                default -> unsupported(m);
            });
            // The group is chosen by whether a UUID was given, so a Holder made with a null UUID
            // serves the Group interface.
            model = proxy(uuid == null ? Group.class : User.class, this, (self, m, a) -> switch (m.getName()) {
                case "getUniqueId" -> uuid;
                case "getUsername", "getName" -> name;
                case "getPrimaryGroup" -> primaryGroup;
                // A holder with no weight node gives an empty OptionalInt, as LuckPerms does for
                // an unweighted group. When there are several weight nodes, the highest one wins.
                case "getWeight" -> weight(this);
                case "getNodes" -> nodes.stream().filter(((NodeType<?>) a[0])::matches).toList();
                case "data" -> data;
                case "getCachedData" -> cached;
                default -> unsupported(m);
            });
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Answers a proxy's calls other than equals, hashCode and toString. */
    @FunctionalInterface
    private interface Answer {
        Object answer(Object self, Method method, Object[] args) throws Throwable;
    }

    private static <T> T proxy(final Class<T> type, final Answer answer) {
        return type.cast(proxy(type, new Object(), answer));
    }

    /** A proxy equal to proxies of the same class whose key is equal. */
    private static Object proxy(final Class<?> type, final Object key, final Answer answer) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Handler(key, answer));
    }

    private record Handler(Object key, Answer answer) implements InvocationHandler {
        @Override
        public Object invoke(final Object self, final Method method, final Object[] args) throws Throwable {
            final Object[] a = args == null ? new Object[0] : args;
            if (method.getName().equals("equals") && a.length == 1) {
                return a[0] != null && a[0].getClass() == self.getClass()
                        && Proxy.getInvocationHandler(a[0]) instanceof Handler other && other.key.equals(key);
            }
            if (method.getName().equals("hashCode") && a.length == 0) return key.hashCode();
            if (method.getName().equals("toString") && a.length == 0) return key.toString();
            return answer.answer(self, method, a);
        }
    }

    private static <T> T unsupported(final Method method) {
        throw new UnsupportedOperationException("Stand-in LuckPerms does not implement "
                + method.getDeclaringClass().getSimpleName() + "." + method.getName());
    }
}
