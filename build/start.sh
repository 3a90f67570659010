#!/usr/bin/env bash
# Starts the app under Robolectric against the taxi server's stand-in (both on this machine); the first
# screen is left in target/start/ (screen.png, screen.txt).
exec bash "$(dirname "$0")/test.sh" -Dtest=AppStart
