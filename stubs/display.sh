# Stand-in for the user's desktop: where DISPLAY is unset, a virtual X display (Xvfb :99) with
# trayer as the system tray host that the tray icon docks into. Source it (". stubs/display.sh").
if [ -z "${DISPLAY:-}" ]; then
    export DISPLAY=:99
    setsid -f Xvfb :99 -screen 0 1024x768x24 >/dev/null 2>&1
    sleep 1
    setsid -f trayer >/dev/null 2>&1
    sleep 1
fi
