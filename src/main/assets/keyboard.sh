# Run by MyService as the shell user: sh keyboard.sh on | sh keyboard.sh off
if [ "$1" = on ]; then
    settings put secure show_ime_with_hard_keyboard 1
else
    settings put secure show_ime_with_hard_keyboard 0
fi
