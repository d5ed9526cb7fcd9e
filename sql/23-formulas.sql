-- @formulas (commons.at): the business key a process instance is bound to, read by
-- @processBusinessKey and @processId(businessKey) and by the process query API (BUSINESSKEY IN).
-- An instance created without one has none stored and stands for its own id.
ALTER TABLE WFC_PROCESS ADD COLUMN IF NOT EXISTS BUSINESSKEY VARCHAR(255) NULL;
CREATE INDEX IF NOT EXISTS IDX_WFC_PROCESS_BUSINESSKEY ON WFC_PROCESS (BUSINESSKEY);
