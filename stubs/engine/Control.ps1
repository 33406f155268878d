#!/bin/sh
# Stand-in for the engine's Control.ps1, in POSIX sh: runs under the PowerShell stand-in as
# "Control.ps1 -Action <action>" and prints one line. Start and Observe start the worker,
# Watchdog.ps1, unless one is live; Stop ends it; Pause, Resume and CheckNow leave markers in
# runtime/ for it; Install and DisableAutostart write and remove runtime/autostart, the entry a
# logon task would hold.
cd "$(dirname "$0")" || exit 1
mkdir -p runtime
[ "$1" = -Action ] && action=$2
powershell="$SystemRoot/System32/WindowsPowerShell/v1.0/powershell.exe"

# Prints the pid of the worker that status.json names while it runs as powershell.exe.
worker() {
    pid=$(sed -n 's/.*"pid": *\([0-9]*\).*/\1/p' runtime/status.json 2>/dev/null)
    [ "${pid:-0}" -gt 0 ] && ! grep -q '"state": *"Stopped"' runtime/status.json \
        && [ "$(basename "$(readlink "/proc/$pid/exe")")" = powershell.exe ] && echo "$pid"
}

start() {
    worker >/dev/null && return
    setsid "$powershell" -NoLogo -NoProfile -NonInteractive -WindowStyle Hidden -ExecutionPolicy Bypass \
        -File "$PWD/Watchdog.ps1" </dev/null >/dev/null 2>&1 &
    tries=0
    until worker >/dev/null; do
        tries=$((tries + 1))
        [ $tries -le 100 ] || { echo "Фоновый процесс не ответил."; exit 1; }
        sleep 0.1
    done
}

case $action in
    Start)
        rm -f runtime/observe
        if worker >/dev/null; then echo "Восстановление Wi-Fi включено."; else start; echo "Контроль запущен."; fi ;;
    Observe)
        : >runtime/observe
        if worker >/dev/null; then echo "Включено только наблюдение."; else start; echo "Контроль запущен в режиме наблюдения."; fi ;;
    Stop)
        # The worker leads its own process group, so its curl goes with it.
        if pid=$(worker); then
            kill -TERM "-$pid" 2>/dev/null || kill -TERM "$pid"
            while readlink "/proc/$pid/exe" >/dev/null; do sleep 0.1; done
        fi
        printf '{"state": "Stopped", "reason": "", "time": "%s", "pid": 0}\n' "$(date +%Y-%m-%dT%H:%M:%S.%N%:z)" >runtime/status.json.$$
        mv -f runtime/status.json.$$ runtime/status.json
        echo "Контроль остановлен." ;;
    Pause | Resume | CheckNow)
        worker >/dev/null || { echo "Фоновый процесс не запущен."; exit 1; }
        case $action in
            Pause) : >runtime/pause; echo "Автопроверки приостановлены." ;;
            Resume) rm -f runtime/pause; echo "Автопроверки возобновлены." ;;
            CheckNow) : >runtime/check-now; echo "Проверка поставлена в очередь." ;;
        esac ;;
    Install)
        printf '"%s" -File "%s"\n' "$powershell" "$PWD/Watchdog.ps1" >runtime/autostart
        echo "Автозапуск при входе в Windows включён." ;;
    DisableAutostart)
        rm -f runtime/autostart
        echo "Автозапуск отключён." ;;
    *)
        echo "Неизвестная команда: $action"
        exit 1 ;;
esac
