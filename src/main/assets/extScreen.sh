# Run by MyService as the shell user: sh extScreen.sh ID W H DPI | sh extScreen.sh ID reset
if [ "$2" = reset ]; then
    wm size reset -d "$1"
    wm density reset -d "$1"
else
    wm size "$2x$3" -d "$1"
    wm density "$4" -d "$1"
fi
