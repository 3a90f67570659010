package ru.zenrenix.taxophone.stubs.server;

/** Part of the taxi server's stand-in: the taxi company's settings. */
final class SettingsEndpoints {

    static void register(Router router, ServerState state) {
        router.add("GET", "/settings", call -> state.settings);
    }
}
