--[[
GartaRel interface for VLC 3: lets the GartaRel client (VlcPlayer) drive this player.

VlcPlayer installs this file into VLC's per-user lua/intf folder and starts VLC with
  --extraintf=luaintf --lua-intf=gartarel --lua-config=gartarel={port=N}
then connects to localhost:N and writes one command a line:
  .                           answered with filename, position, duration and playstate lines
  load-file: <path>           load a file, paused
  set-playstate: paused|playing
  set-position: <seconds>
  display-osd: <seconds>, <text>
  close                       quit VLC
Every other command is answered with one line, "ok" or "error: ...".
--]]

local port = tonumber(config.port) or 10123
local listener = vlc.net.listen_tcp("localhost", port)
local clients = {} -- fd -> input not yet ended by a newline

local function status()
    local input = vlc.object.input()
    local item = vlc.input.item()
    if not input or not item then
        return "filename: no-input\nposition: 0\nduration: 0\nplaystate: stopped\n"
    end
    local duration = item:duration()
    if duration < 0 then duration = 0 end
    return "filename: " .. item:name() .. "\n"
        .. "position: " .. (vlc.var.get(input, "time") / 1000000) .. "\n"
        .. "duration: " .. duration .. "\n"
        .. "playstate: " .. vlc.playlist.status() .. "\n"
end

local function set_playstate(state)
    local current = vlc.playlist.status()
    if state == "paused" and current == "playing" then
        vlc.playlist.pause()
    elseif state == "playing" and current ~= "playing" then
        vlc.playlist.play()
    end
end

local function handle(line)
    if line == "." then
        return status()
    end
    local command, argument = string.match(line, "^([%w-]+):%s*(.*)$")
    if command == "load-file" then
        vlc.playlist.clear()
        vlc.playlist.add({ { path = vlc.strings.make_uri(argument), options = { "start-paused" } } })
    elseif command == "set-playstate" then
        set_playstate(argument)
    elseif command == "set-position" then
        local input = vlc.object.input()
        if not input then return "error: no input\n" end
        vlc.var.set(input, "time", math.floor(tonumber(argument) * 1000000))
    elseif command == "display-osd" then
        local seconds, text = string.match(argument, "^(%d+),%s*(.*)$")
        vlc.osd.message(text, nil, "top-left", tonumber(seconds) * 1000000)
    elseif line == "close" then
        vlc.misc.quit()
    else
        return "error: unknown command\n"
    end
    return "ok\n"
end

while true do
    local pollfds = {}
    for _, fd in ipairs({ listener:fds() }) do
        pollfds[fd] = vlc.net.POLLIN
    end
    for fd in pairs(clients) do
        pollfds[fd] = vlc.net.POLLIN
    end
    vlc.net.poll(pollfds)

    for fd, events in pairs(pollfds) do
        if clients[fd] then
            local data = events ~= 0 and vlc.net.recv(fd, 4096)
            if events ~= 0 and (not data or data == "") then
                vlc.net.close(fd)
                clients[fd] = nil
            elseif data then
                local buffer = clients[fd] .. data
                for line in string.gmatch(buffer, "([^\n]*)\n") do
                    vlc.net.send(fd, handle(string.gsub(line, "\r$", "")))
                end
                clients[fd] = string.match(buffer, "[^\n]*$")
            end
        elseif events ~= 0 then
            local client = listener:accept()
            if client >= 0 then
                clients[client] = ""
            end
        end
    end
end
