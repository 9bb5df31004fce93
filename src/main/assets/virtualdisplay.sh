# Run by MyService as the shell user: sh virtualdisplay.sh W H DPI | sh virtualdisplay.sh off
if [ "$1" = off ]; then
    settings delete global overlay_display_devices
else
    settings put global overlay_display_devices "$1x$2/$3"
fi
