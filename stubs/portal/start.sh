# Stand-in for the media portal: serves this folder (up/menu.json, the drawer menu) over HTTP on this machine.
# Start: bash stubs/portal/start.sh [port]   (port 8000 unless given)
cd "$(dirname "$0")" && exec python3 -m http.server "${1:-8000}" --bind 127.0.0.1
