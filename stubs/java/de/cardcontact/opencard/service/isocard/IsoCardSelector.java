/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package de.cardcontact.opencard.service.isocard;

import de.cardcontact.opencard.service.CardServiceUnexpectedStatusWordException;
import de.cardcontact.opencard.service.StatusWordTable;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.iso.fs.CardFilePath;
import opencard.opt.service.CardServiceObjectNotAvailableException;

/**
 * Selects applications on a card in plain ISO 7816 (never through secure messaging) and keeps
 * itself as the state of the channel it selected on.
 */
public class IsoCardSelector {

	public IsoCardSelector(CardFilePath root) {
	}

	/**
	 * Sends SELECT by AID for a "#"-path. A null channel (a service still in its constructor)
	 * selects nothing. The current path is not needed: the SELECT is always sent.
	 */
	public void selectFile(CardChannel channel, CardFilePath current, CardFilePath path)
			throws CardServiceObjectNotAvailableException, CardServiceUnexpectedStatusWordException,
			CardTerminalException {
		if (channel == null) {
			return;
		}
		String name = path.toString();
		if (!name.startsWith("#")) {
			throw new CardServiceObjectNotAvailableException("Only application paths can be selected: " + name);
		}
		byte[] aid = HexString.parseHexString(name.substring(1));
		CommandAPDU select = new CommandAPDU(5 + aid.length);
		select.append(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x0C, (byte) aid.length });
		select.append(aid);
		ResponseAPDU response = channel.sendCommandAPDU(select);
		channel.setState(this);
		if (response.sw() == 0x6A82) {
			throw new CardServiceObjectNotAvailableException(name + ": " + StatusWordTable.StringForSW(0x6A82));
		}
		if (response.sw() != 0x9000) {
			throw new CardServiceUnexpectedStatusWordException(name + ": " + StatusWordTable.StringForSW(response.sw()));
		}
	}
}
