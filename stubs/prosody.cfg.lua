-- Chat server settings for the app's XMPP connection (xmpp/XmppManager: chat.messaging.example:5222,
-- no TLS, SASL off, so clients log in with jabber:iq:auth). Read by Debian's prosody:
--   prosody --config stubs/prosody.cfg.lua   (stubs/chat-server.sh does this in the background)
-- Accounts are registered in band (XEP-0077) and kept, with the pid file and log, under the
-- checkout's target/prosody/ folder; PROSODY_HOME overrides that folder.

local config_file = debug.getinfo(1, "S").source:gsub("^@", "")
if config_file:sub(1, 1) ~= "/" then
	config_file = (os.getenv("PWD") or ".") .. "/" .. config_file
end
local checkout = config_file:gsub("/[^/]*$", ""):gsub("/[^/]*$", "")
local home = os.getenv("PROSODY_HOME") or (checkout .. "/target/prosody")
plugin_paths = { checkout .. "/stubs/prosody-modules" }

run_as_root = true
pidfile = home .. "/prosody.pid"
data_path = home .. "/data"
log = { info = home .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true

modules_enabled = {
	"roster"; "saslauth"; "legacyauth"; "disco"; "offline"; "register";
	"ping"; "presence"; "message"; "iq";
	"bare_stream_errors"; -- stubs/prosody-modules: stream errors that Smack 3 can read
}
modules_disabled = { "s2s"; "tls" }

VirtualHost "chat.messaging.example"
