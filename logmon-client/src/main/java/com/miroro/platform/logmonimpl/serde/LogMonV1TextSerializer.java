/*
 * Renders one log message from a LogMessageBuilder as a single tab-separated text line. The
 * constructor seeds the buffer with the signature constant and the builder's version signature.
 * serializeMessage then appends twenty fields in a fixed order, each preceded by a tab, with "-"
 * standing for a null field. The field helpers read the message header, the builder's payload and
 * its v1 attributes, often switching on the message type. The last field is built by the nested
 * encoder, which escapes values so tabs and newlines cannot split the line. getOutputAsString only
 * returns the buffer, so it is meant to be called after serializeMessage.
 */
package com.miroro.platform.logmonimpl.serde;

import com.miroro.platform.logmonimpl.LogConstants;
import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.builder.impl.CodeLcn;
import com.miroro.platform.logmonimpl.builder.impl.ExcObj;
import com.miroro.platform.logmonimpl.builder.impl.GUIDObj;
import com.miroro.platform.logmonimpl.builder.impl.LogVarObj;
import com.miroro.platform.logmonimpl.builder.impl.LogmonMessage;
import com.miroro.platform.logmonimpl.builder.impl.TxEnd;
import com.miroro.platform.logmonimpl.context.CallCtxImpl;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

/**
 * Implementation of {@link LogMessageSerializer} interface for the LogMon v1.0
 * text message format.
 */
public final class LogMonV1TextSerializer implements LogMessageSerializer {
	/**
	 * Holds the whole output line; nothing clears it, so a second serializeMessage call appends a
	 * second set of fields.
	 */
	private final StringBuilder sb;

	private final LogMessageBuilder builder;

	/**
	 * Standard Constructor
	 * 
	 * @param bldr
	 *            Log message builder
	 */
	public LogMonV1TextSerializer(LogMessageBuilder bldr) {
		// Signature first, then the version signature; every later field brings its own leading
		// tab.
		sb = new StringBuilder(LogConstants.MSG_SIGNATURE);
		this.builder = bldr;
		sb.append(bldr.getVersionSignature());
	}

	@Override
	public void serializeMessage() {
		// The call order here is the column order of the format, so inserting or reordering a call
		// shifts every later column.
		final LogmonMessage msg = builder.getMsg();
		output(timeStampEpoch(msg));
		output(timeStamp(msg));
		output(serverId(msg));
		output(txGUID(msg));
		output(levelAndSequenceId(msg));
		output(topTxGUID(msg));
		output(webSessionId(msg));
		output(envType(msg));
		output(appId(msg));
		output(dcId(msg));
		output(env(msg));
		output(appVersion(msg));

		output(msgID(msg));
		output(msgType(msg));
		output(msgSubType(msg));

		output(parentTxGUID(msg));
		output(category(msg));
		output(groupId(msg));
		output(duration(msg));

		// This field will include general name/value pairs
		output(payLoad(msg));

	}

	/**
	 * Values written here are not escaped; only the payload field goes through the escape helpers.
	 */
	private void output(CharSequence s) {
		sb.append('\t');
		sb.append((s != null) ? s : "-");
	}

	/**
	 * GUID columns use CallCtxImpl.format; a null GUID becomes '-' like any other empty column.
	 */
	private void output(GUIDObj ei) {
		sb.append('\t');
		if (ei == null)
			sb.append('-');
		else
			sb.append(CallCtxImpl.format(ei));
	}

	private CharSequence groupId(LogmonMessage msg) {
		return builder.getV1group();
	}

	private CharSequence category(LogmonMessage msg) {
		return builder.getV1category();
	}

	// Attempt to construct a status value from the completion status.
	// return null if a status code could not be determined
	private CharSequence getStatus(LogmonMessage msg) {
		CharSequence dir = null;

		if (dir != null) {
			return dir;
		}

		// If we are looking at the TXE block, see if we can determine the
		// status from the completionStatus flag
		switch (msg.getHdr().getMsgType()) {
		// Only end messages carry a completion status: true maps to "0" and false to "-1". A
		// missing TxEnd or a null status leaves null, and payLoad then omits tx.status.
		case CE:
		case RE:
		case PE:
			TxEnd txe = msg.getPayload().getTxe();
			if ((txe != null) && (txe.getCompletionStatus() != null)) {
				if (txe.getCompletionStatus())
					dir = "0";
				else
					dir = "-1";
			}
			break;
		default:
			break;
		}

		return dir;
	}

	private GUIDObj msgID(LogmonMessage msg) {
		return msg.getHdr().getEID();
	}

	private String timeStampEpoch(LogmonMessage msg) {
		return Long.toString(msg.getHdr().getTs());
	}

	private String timeStamp(LogmonMessage msg) {
		return CallCtxImpl.getV1DateFormatter()
				.format(msg.getHdr().getTs());
	}

	private CharSequence serverId(LogmonMessage msg) {
		return msg.getHdr().getSrvrId();
	}

	private GUIDObj txGUID(LogmonMessage msg) {
		return msg.getHdr().getTxID();
	}

	private GUIDObj topTxGUID(LogmonMessage msg) {
		return msg.getHdr().getTopTxID();
	}

	/**
	 * Only CS and RS take the parent from the start block, and CE and RE from the end block, both
	 * read through the builder's payload; every other type yields null, written as "-".
	 */
	private CharSequence parentTxGUID(LogmonMessage msg) {
		String result = null;
		Object parent;

		switch (msg.getHdr().getMsgType()) {
		case PS:
			// these messages should have no parent guid
			break;

		case CS:
			parent = builder.getPayload().getTxs().getParent();
			result = formatGuid(parent);
			break;

		case TR:
			break;

		case RS:
			parent = builder.getPayload().getTxs().getParent();
			result = formatGuid(parent);
			break;

		case CE:
			parent = builder.getPayload().getTxe().getParent();
			result = formatGuid(parent);
			break;

		case RE:
			parent = builder.getPayload().getTxe().getParent();
			result = formatGuid(parent);
			break;

		case PE:
			break;

		default:
			break;

		}
		return result;
	}

	/**
	 * Start and end messages give level and sequence joined by a dot, for example level 2 and
	 * sequence 5 give "2.5". ME and HB give the global CIID instead. A null payload returns "-"
	 * before the type is checked, even for ME and HB.
	 */
	private String levelAndSequenceId(LogmonMessage msg) {
		String reply = "-";
		String sep = ".";

		if (msg.getPayload() == null)
			return reply;

		switch (msg.getHdr().getMsgType()) {
		case PS:
		case CS:
		case RS:
			if (msg.getPayload().getTxs() == null)
				return reply;
			return msg.getPayload().getTxs().getLvl() + sep
					+ msg.getPayload().getTxs().getSeq();
		case PE:
		case CE:
		case RE:
			if (msg.getPayload().getTxe() == null)
				return reply;
			return msg.getPayload().getTxe().getLvl() + sep
					+ msg.getPayload().getTxe().getSeq();

		case ME:
		case HB:
			String ciid = GlobalLogMonContext.INSTANCE.getCIID();
			if (null == ciid)
				return reply;
			return ciid;

		default:
			return reply;
		}
	}

	private CharSequence webSessionId(LogmonMessage msg) {
		return msg.getHdr().getSID();
	}

	private CharSequence envType(LogmonMessage msg) {
		return msg.getHdr().getEnvType();
	}

	private CharSequence appId(LogmonMessage msg) {
		return msg.getHdr().getAppId();
	}

	private CharSequence dcId(LogmonMessage msg) {
		return msg.getHdr().getDcId();
	}

	private CharSequence env(LogmonMessage msg) {
		return msg.getHdr().getEnv();
	}

	private CharSequence appVersion(LogmonMessage msg) {
		return msg.getHdr().getAppVer();
	}

	private String msgType(LogmonMessage msg) {
		// All seven transaction types, PS through TR, collapse to "TN", and the three debug levels
		// collapse to "DEBUG"; the subtype column tells them apart.
		switch (msg.getHdr().getMsgType()) {
		case PS:
		case CS:
		case RS:
		case PE:
		case CE:
		case RE:
		case TR:
			return "TN";

		case HB:
			return "HB";

		case IF:
			return "INFO";

		case ER:
			return "ERROR";

		case D0:
		case D1:
		case D2:
			return "DEBUG";

		case WN:
			return "WARN";

		case ME:
			return "ME";

		case AU:
			return "AUDIT";

		case V1EVENT:
			return "EVENT";

		default:
			return "-";
		}
	}

	private String msgSubType(LogmonMessage msg) {
		// ME, HB and AU pass the builder's v1 subtype through unchanged, so a null subtype gives
		// "-". ER and V1EVENT fall back to "ERROR" and "EVENT".
		String subt = this.builder.getV1subType();

		switch (msg.getHdr().getMsgType()) {
		case PS:
			return "P-START";

		case CS:
			return "C-START";

		case RS:
			return "R-START";

		case PE:
			return "P-END";

		case CE:
			return "C-END";

		case RE:
			return "R-END";

		case ME:
			return subt;

		case HB:
			return subt;

		case IF:
			return "INFO";

		case ER:
			return (subt != null) ? subt : "ERROR";

		case D0:
			return "DEBUG";

		case D1:
			return "FINER";

		case D2:
			return "FINEST";

		case WN:
			return "WARN";

		case TR:
			return "T-REF";

		case V1EVENT:
			return (subt != null) ? subt : "EVENT";

		case AU:
			return subt;

		default:
			return "-";
		}
	}

	private String duration(LogmonMessage msg) {
		String dur = null;
		// Only end messages have a duration, written as decimal milliseconds; a missing TxEnd or
		// any other type gives null.
		switch (msg.getHdr().getMsgType()) {
		case PE:
		case CE:
		case RE:
			TxEnd txe = msg.getPayload().getTxe();
			if (txe != null) {
				dur = String.valueOf(txe.getMilliseconds());
			}
			break;
		default:
			break;
		}
		return dur;
	}

	/**
	 * Takes Object because parents may be GUIDObj or something else; GUIDObj is formatted like the
	 * GUID columns, anything else by toString.
	 */
	private String formatGuid(Object guid) {
		if (guid == null)
			return null;
		if (guid instanceof GUIDObj)
			return CallCtxImpl.format((GUIDObj) guid);
		return guid.toString();
	}

	private String payLoad(LogmonMessage msg) {
		// ME and V1EVENT contribute only free text. Every other type contributes name/value pairs
		// for the code location, exception details, the message and transaction attributes. User
		// logging vars are added for all types.
		PayloadEncoder pe = new PayloadEncoder();
		CharSequence status;

		switch (msg.getHdr().getMsgType()) {
		case ME:
			if (builder.getPayload().getMsg() != null) {
				pe.addText(builder.getPayload().getMsg().toString());
			}
			break;

		case V1EVENT:
			if (builder.getPayload().getMsg() != null) {
				pe.addText(builder.getPayload().getMsg().toString());
			}
			break;

		default:
			// add stack trace, type, name for exceptions
			// message associated with exceptions if available
			CodeLcn loc = msg.getHdr().getLcn();
			if (loc != null) {
				pe.addNVPair("applog.cls", loc.getCls());
				pe.addNVPair("applog.mthd", loc.getMtd());
				// The line pair is skipped when no line number is known, while class and method
				// are added even if null.
				if (loc.getLn() != null)
					pe.addNVPair("applog.line", loc.getLn());
			}
			ExcObj x = builder.getPayload().getExc();

			if (x != null) {
				if (x.getExceptionName() != null)
					pe.addNVPair("exc.name", x.getExceptionName().toString());

				if (x.getOriginLocation() != null)
					pe.addNVPair("exc.orig", x.getOriginLocation().toString());

				if (x.getTenantLocation() != null)
					pe.addNVPair("exc.tenant", x.getTenantLocation().toString());

				if (x.getRethrowLocation() != null)
					pe.addNVPair("exc.rthr", x.getRethrowLocation().toString());

				if (x.getExceptionMessage() != null)
					pe.addNVPair("exc.msg", x.getExceptionMessage().toString());
				if (x.getChain() != null)
					pe.addNVPair("exc.chain", x.getChain().toString());

				Object obj = x.getExceptionStack();
				// The stack is added only when it is already a CharSequence; other stack
				// representations are left out.
				if (obj instanceof CharSequence)
					pe.addNVPair("exc.stack", obj.toString());

			}
			if (builder.getPayload().getMsg() != null) {
				pe.addNVPair("applog.msg", builder.getPayload().getMsg());
			}

			switch (msg.getHdr().getMsgType()) {

			case AU:
				break;

			case PS:
				// No break after PS: it adds tx.tname, then falls through to the attributes shared
				// by all start and end messages.
				if (msg.getPayload().getTxs() != null)
					pe.addNVPair("tx.tname", builder.getPayload().getTxs().getTName());

			case RS:
			case CS:
			case PE:
			case RE:
			case CE:
				// add tx attributes
				if (msg.getHdr().getRID() != null)
					pe.addNVPair("tx.req", msg.getHdr().getRID());
				// The operation id is always added for these types, as lowercase hex, so 255
				// becomes "ff".
				pe.addNVPair("tx.opid", Integer.toHexString(msg.getHdr().getOID()));
				status = getStatus(msg);
				if (status != null) {
					pe.addNVPair("tx.status", status);
				}
				break;
			default:

			}
		}

		// append user defined logging vars
		for (final LogVarObj lv : builder.getLogVars()) {
			// Only the value is escaped by addNVPair; the name is appended as given.
			pe.addNVPair(lv.getName().toString(), lv.getValue());
		}

		// An encoder with no pairs and no text gives an empty string, mapped to null so the column
		// reads "-".
		final String payload = pe.toString();

		// Return null for empty payload
		return (payload.isEmpty()) ? null : payload;
	}

	@Override
	public String getOutputAsString() {
		// Before serializeMessage this is just the signature and the version signature.
		return sb.toString();
	}

	@Override
	public LogMessageBuilder getBuilder() {
		return builder;
	}

	/**
	 * Keeps name/value pairs and free text in separate buffers so that pairs always come first.
	 * For example, pairs "a=1" and text "hi" render as "a=1,hi".
	 */
	private static class PayloadEncoder {
		final StringBuilder sb = new StringBuilder();
		final StringBuilder nvpairs = new StringBuilder();

		void addNVPair(final String name, final Object value) {
			// Pairs are comma-joined. A null value still writes "name=" with an empty value.
			if (nvpairs.length() > 0)
				nvpairs.append(',');
			nvpairs.append(name).append('=');
			if (value != null) {
				nvpairs.append(fastescape(value.toString()));
			}
		}

		void addText(final String text) {
			if (sb.length() > 0)
				sb.append(',');
			// Text is escaped only for tab and newline, so any equals signs and commas it contains
			// stay literal.
			sb.append(fastescape2(text));
		}

		@Override
		public String toString() {
			// place "nvpairs" first
			if (nvpairs.length() > 0 && sb.length() > 0)
				return nvpairs.toString() + "," + sb.toString();
			return nvpairs.toString() + sb.toString();
		}
	}

	/**
	 * Escape tab, newline, equal and comma for name/value pairs.
	 */
	public static String fastescape(final String input) {
		// Escapes each of the four separator characters with a backslash, so "a=b,c" becomes
		// "a\=b\,c" and a tab becomes the two characters backslash and t.
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			final char c = input.charAt(i);
			switch (c) {
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '=':
				sb.append("\\=");
				break;
			case ',':
				sb.append("\\,");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Escape tab and newline for message body.
	 */
	public static String fastescape2(final String input) {
		// Same as fastescape but keeps '=' and ',' unchanged, so "x=1\ny" becomes "x=1\ny" with
		// the newline written as backslash and n.
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			final char c = input.charAt(i);
			switch (c) {
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}
}
