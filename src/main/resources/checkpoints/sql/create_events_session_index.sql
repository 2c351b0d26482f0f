CREATE INDEX IF NOT EXISTS events_session ON events (app_session_id, event_type, name)
