-- Loaded by stubs/prosody.cfg.lua. Smack 3 (the app's XMPP library) takes the last child element
-- of <stream:error> as its condition, so the <text/> that prosody appends would hide it: a login
-- of the same account elsewhere would read as "text", not "conflict", and neither the app
-- (PersistentConnectionListener) nor Smack's reconnection manager would see the conflict.
-- Send the condition alone.
module:hook("pre-session-close", function (event)
	local reason = event.reason;
	if type(reason) == "table" and reason.condition and reason.text then
		event.reason = { condition = reason.condition; extra = reason.extra };
	end
end);
