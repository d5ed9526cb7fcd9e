/*
 * Registers the console shell commands with WFSConsole at startup. Each command object is created
 * once and handed to WFSConsole.register through registerCommand, in the order listed.
 */
package com.evvalio.bpms.server;

import com.evvalio.bpms.server.shellcommand.ATCommand;
import com.evvalio.bpms.server.shellcommand.AWSOfflineCommand;
import com.evvalio.bpms.server.shellcommand.AWSOnlineCommand;
import com.evvalio.bpms.server.shellcommand.AppCommand;
import com.evvalio.bpms.server.shellcommand.BaseCommand;
import com.evvalio.bpms.server.shellcommand.ClusterCommand;
import com.evvalio.bpms.server.shellcommand.GCCommand;
import com.evvalio.bpms.server.shellcommand.InfoCommand;
import com.evvalio.bpms.server.shellcommand.JVMCommand;
import com.evvalio.bpms.server.shellcommand.OnLineCommand;
import com.evvalio.bpms.server.shellcommand.ProfileCommand;
import com.evvalio.bpms.server.shellcommand.RouterNodeCommand;
import com.evvalio.bpms.server.shellcommand.SLACommand;
import com.evvalio.bpms.server.shellcommand.UpFileQueueCommand;

public class RegisterListener{
	/**
	 * Adding a console command means creating its BaseCommand subclass and adding a
	 * registerCommand call here.
	 */
	public static void registerConsoleCommandPaser() {
		registerCommand(new OnLineCommand());
		registerCommand(new GCCommand());
		registerCommand(new ATCommand());
		registerCommand(new JVMCommand());
		registerCommand(new ProfileCommand());
		registerCommand(new UpFileQueueCommand());
		registerCommand(new AppCommand());
		registerCommand(new AWSOfflineCommand());
		registerCommand(new AWSOnlineCommand());
		registerCommand(new RouterNodeCommand());
		registerCommand(new SLACommand());
		registerCommand(new ClusterCommand());
		registerCommand(new InfoCommand());
	}

	/**
	 * Funnels every registration through WFSConsole.register.
	 */
	private static void registerCommand(BaseCommand bc) {
		WFSConsole.register(bc);
	}
}
