/*
 * Tokenizes one XML-RPC method call read from a byte stream by walking the fixed state machine in
 * TABLE, and collects up to five typed tokens: the method name, then one value per parameter. Each
 * TABLE entry is five bytes, and the state is a byte offset into the table. process() compares the
 * current input byte with the entry's expected byte, or treats the C_Any wildcard as a match, and
 * then takes the entry's matching or non-matching action. That action either reads a new byte,
 * moves to another entry, appends the byte to the current token, stores the token, throws an
 * IOException with an error code, or returns. The count field is set only when the closing
 * </methodCall> is reached, so the getters should be read after process returns normally. The text
 * between value tags is collected as is and not checked here.
 */
package com.fenlavan.tini.rpc;

import com.fenlavan.system.TINIOS;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is a very simple hard-coded tokenizer for the commands in the
 * XML-RPC subset supported by this TINI implementation.  This tokenizer is
 * not a general XML tokenizer.
 *
 */
public class XmlRpcCommandTokenizer {
	// Constants used for returning token values
	//
    public static final byte T_METHODNAME = 1;
    /**
     * Type codes stored for each token; the A_Token entries in TABLE carry them in their offset
     * byte, and T_STRING serves both <string> and untyped values.
     */
    public static final byte T_INTEGER = 2;
    /**
     * Integer tokens come from either <i4> or <int>; the end tag goes through the same branching,
     * so either spelling closes either one.
     */
    public static final byte T_BOOLEAN = 3;
    public static final byte T_STRING = 4;
    public static final byte T_DOUBLE = 5;


    // Symbols
    //
    private static final byte C_Any = 0;    // anything
    /**
     * CR and LF are matched by the whitespace-skipping entries right after <value>, and process()
     * also blanks them to spaces in its buffer.
     */
    private static final byte C_LF = 0x0a;
    private static final byte C_CR = 0x0d;
    private static final byte C_Space = 0x20;

    private static final byte C_Slash = (byte)'/';

    private static final byte C_Zero = (byte)'0';
    private static final byte C_One = (byte)'1';
    private static final byte C_Two = (byte)'2';
    private static final byte C_Three = (byte)'3';
    private static final byte C_Four = (byte)'4';
    private static final byte C_Five = (byte)'5';
    private static final byte C_Six = (byte)'6';
    private static final byte C_Seven = (byte)'7';
    private static final byte C_Eight = (byte)'8';
    private static final byte C_Nine = (byte)'9';

    // tag delimiters
    //
    private static final byte C_Open = (byte)'<';
    private static final byte C_Close = (byte)'>';
    /**
     * Appears in TABLE only for the <?xml ... ?> header, which must come before <methodCall>.
     */
    private static final byte C_Query = (byte)'?';

    // uppercase letters
    //
    private static final byte C_A = (byte)'A';
    private static final byte C_B = (byte)'B';
    private static final byte C_C = (byte)'C';
    private static final byte C_D = (byte)'D';
    private static final byte C_E = (byte)'E';
    private static final byte C_F = (byte)'F';
    private static final byte C_G = (byte)'G';
    private static final byte C_H = (byte)'H';
    private static final byte C_I = (byte)'I';
    private static final byte C_J = (byte)'J';
    private static final byte C_K = (byte)'K';
    private static final byte C_L = (byte)'L';
    private static final byte C_M = (byte)'M';
    private static final byte C_N = (byte)'N';
    private static final byte C_O = (byte)'O';
    private static final byte C_P = (byte)'P';
    private static final byte C_Q = (byte)'Q';
    private static final byte C_R = (byte)'R';
    private static final byte C_S = (byte)'S';
    private static final byte C_T = (byte)'T';
    private static final byte C_U = (byte)'U';
    private static final byte C_V = (byte)'V';
    private static final byte C_W = (byte)'W';
    private static final byte C_X = (byte)'X';
    private static final byte C_Y = (byte)'Y';
    private static final byte C_Z = (byte)'Z';

    // lowercase letters
    //
    private static final byte C_a = (byte)'a';
    private static final byte C_b = (byte)'b';
    private static final byte C_c = (byte)'c';
    private static final byte C_d = (byte)'d';
    private static final byte C_e = (byte)'e';
    private static final byte C_f = (byte)'f';
    private static final byte C_g = (byte)'g';
    private static final byte C_h = (byte)'h';
    private static final byte C_i = (byte)'i';
    private static final byte C_j = (byte)'j';
    private static final byte C_k = (byte)'k';
    private static final byte C_l = (byte)'l';
    private static final byte C_m = (byte)'m';
    private static final byte C_n = (byte)'n';
    private static final byte C_o = (byte)'o';
    private static final byte C_p = (byte)'p';
    private static final byte C_q = (byte)'q';
    private static final byte C_r = (byte)'r';
    private static final byte C_s = (byte)'s';
    private static final byte C_t = (byte)'t';
    private static final byte C_u = (byte)'u';
    private static final byte C_v = (byte)'v';
    private static final byte C_w = (byte)'w';
    private static final byte C_x = (byte)'x';
    private static final byte C_y = (byte)'y';
    private static final byte C_z = (byte)'z';


    /*
     * Actions taken while processing data
     */

    private static final byte A_Next = 1;   // get next char, move by offset
    /**
     * Used for alternatives: the byte that failed one entry is tested again at another; a non-'/'
     * after '<' at entry 225 jumps 60 to entry 285, where it is tested as the 'p' of <params>.
     */
    private static final byte A_Jump = 2;   // move by offset without reading
    /**
     * Offsets are stored in signed table bytes (-128 to 127), so longer moves are written divided
     * by five: 67 at entry 520 moves 335 bytes to entry 855, and -122 at entry 930 moves back 610
     * bytes to entry 320.
     */
    private static final byte A_JumpX5 = 3; // move by (5 * offset) without reading
    /**
     * Every Append entry expects '<' and has offset 0, so the state stays put and keeps collecting
     * bytes until '<' ends the token; a tab after <value> is therefore kept as part of an untyped
     * value.
     */
    private static final byte A_Append = 4; // append character, get next char
    /**
     * The offset byte of a Token entry holds a T_ type rather than a move; process() always
     * advances one entry after storing.
     */
    private static final byte A_Token = 5;  // store token of the given type, get next char
    /**
     * The offset byte holds an error code from 1 to 20 naming the table section where input
     * stopped matching; for example, <value></value> reaches entry 525 with '/', fails the i, b
     * and s tests, and stops at entry 770 with code 17.
     */
    private static final byte A_Error = 6;  // throw an error with the given code
    /**
     * Only the closing '>' of </methodCall>, at entries 280 and 425, takes this action, and it is
     * the only normal exit from process().
     */
    private static final byte A_Return = 7; // stop processing data


    /**
     * The hard-coded transition table for tokenizing the commands.
     * Each entry has five bytes: the expected character, the action and
     * offset used when it matches, and the action and offset used otherwise.
     */
    private static final byte[] TABLE = {
    // ------------------------------------------------------
    // 0 - skip to the <?xml ... ?> header and past it
    // ------------------------------------------------------
        C_Open,  A_Next, 5,   A_Next, 0,
        C_Query, A_Next, 5,   A_Error, 1,
        C_x,     A_Next, 5,   A_Error, 1,
        C_m,     A_Next, 5,   A_Error, 1,
        C_l,     A_Next, 5,   A_Error, 1,
        C_Query, A_Next, 5,   A_Next, 0,
        C_Close, A_Next, 5,   A_Error, 1,
    // ------------------------------------------------------
    // 35 - <methodCall>
    // ------------------------------------------------------
        C_Open,  A_Next, 5,   A_Next, 0,
        C_m,     A_Next, 5,   A_Error, 2,
        C_e,     A_Next, 5,   A_Error, 2,
        C_t,     A_Next, 5,   A_Error, 2,
        C_h,     A_Next, 5,   A_Error, 2,
        C_o,     A_Next, 5,   A_Error, 2,
        C_d,     A_Next, 5,   A_Error, 2,
        C_C,     A_Next, 5,   A_Error, 2,
        C_a,     A_Next, 5,   A_Error, 2,
        C_l,     A_Next, 5,   A_Error, 2,
        C_l,     A_Next, 5,   A_Error, 2,
        C_Close, A_Next, 5,   A_Error, 2,
    // ------------------------------------------------------
    // 95 - <methodName>, then the method name token
    // ------------------------------------------------------
        C_Open,  A_Next, 5,   A_Next, 0,
        C_m,     A_Next, 5,   A_Error, 3,
        C_e,     A_Next, 5,   A_Error, 3,
        C_t,     A_Next, 5,   A_Error, 3,
        C_h,     A_Next, 5,   A_Error, 3,
        C_o,     A_Next, 5,   A_Error, 3,
        C_d,     A_Next, 5,   A_Error, 3,
        C_N,     A_Next, 5,   A_Error, 3,
        C_a,     A_Next, 5,   A_Error, 3,
        C_m,     A_Next, 5,   A_Error, 3,
        C_e,     A_Next, 5,   A_Error, 3,
        C_Close, A_Next, 5,   A_Error, 3,
        C_Open,  A_Token, T_METHODNAME,   A_Append, 0,
    // ------------------------------------------------------
    // 160 - rest of </methodName>
    // ------------------------------------------------------
        C_Slash, A_Next, 5,   A_Error, 4,
        C_m,     A_Next, 5,   A_Error, 4,
        C_e,     A_Next, 5,   A_Error, 4,
        C_t,     A_Next, 5,   A_Error, 4,
        C_h,     A_Next, 5,   A_Error, 4,
        C_o,     A_Next, 5,   A_Error, 4,
        C_d,     A_Next, 5,   A_Error, 4,
        C_N,     A_Next, 5,   A_Error, 4,
        C_a,     A_Next, 5,   A_Error, 4,
        C_m,     A_Next, 5,   A_Error, 4,
        C_e,     A_Next, 5,   A_Error, 4,
        C_Close, A_Next, 5,   A_Error, 4,
    // ------------------------------------------------------
    // 220 - either </methodCall> (no params) or <params>
    // ------------------------------------------------------
        C_Open,  A_Next, 5,   A_Next, 0,
        C_Slash, A_Next, 5,   A_Jump, 60,
        C_m,     A_Next, 5,   A_Error, 5,
        C_e,     A_Next, 5,   A_Error, 5,
        C_t,     A_Next, 5,   A_Error, 5,
        C_h,     A_Next, 5,   A_Error, 5,
        C_o,     A_Next, 5,   A_Error, 5,
        C_d,     A_Next, 5,   A_Error, 5,
        C_C,     A_Next, 5,   A_Error, 5,
        C_a,     A_Next, 5,   A_Error, 5,
        C_l,     A_Next, 5,   A_Error, 5,
        C_l,     A_Next, 5,   A_Error, 5,
        C_Close, A_Return, 0, A_Error, 5,
    // ------------------------------------------------------
    // 285 - rest of <params>
    // ------------------------------------------------------
        C_p,     A_Next, 5,   A_Error, 6,
        C_a,     A_Next, 5,   A_Error, 6,
        C_r,     A_Next, 5,   A_Error, 6,
        C_a,     A_Next, 5,   A_Error, 6,
        C_m,     A_Next, 5,   A_Error, 6,
        C_s,     A_Next, 5,   A_Error, 6,
        C_Close, A_Next, 5,   A_Error, 6,
    // ------------------------------------------------------
    // 320 - either </params></methodCall> or <param>
    // ------------------------------------------------------
        C_Open,  A_Next, 5,   A_Next, 0,
        C_Slash, A_Next, 5,   A_Jump, 105,
        C_p,     A_Next, 5,   A_Error, 7,
        C_a,     A_Next, 5,   A_Error, 7,
        C_r,     A_Next, 5,   A_Error, 7,
        C_a,     A_Next, 5,   A_Error, 7,
        C_m,     A_Next, 5,   A_Error, 7,
        C_s,     A_Next, 5,   A_Error, 7,
        C_Close, A_Next, 5,   A_Error, 7,
        C_Open,  A_Next, 5,   A_Next, 0,
        C_Slash, A_Next, 5,   A_Error, 8,
        C_m,     A_Next, 5,   A_Error, 8,
        C_e,     A_Next, 5,   A_Error, 8,
        C_t,     A_Next, 5,   A_Error, 8,
        C_h,     A_Next, 5,   A_Error, 8,
        C_o,     A_Next, 5,   A_Error, 8,
        C_d,     A_Next, 5,   A_Error, 8,
        C_C,     A_Next, 5,   A_Error, 8,
        C_a,     A_Next, 5,   A_Error, 8,
        C_l,     A_Next, 5,   A_Error, 8,
        C_l,     A_Next, 5,   A_Error, 8,
        C_Close, A_Return, 0, A_Error, 8,
    // ------------------------------------------------------
    // 430 - rest of <param>
    // ------------------------------------------------------
        C_p,     A_Next, 5,   A_Error, 9,
        C_a,     A_Next, 5,   A_Error, 9,
        C_r,     A_Next, 5,   A_Error, 9,
        C_a,     A_Next, 5,   A_Error, 9,
        C_m,     A_Next, 5,   A_Error, 9,
        C_Close, A_Next, 5,   A_Error, 9,
    // ------------------------------------------------------
    // 460 - <value>
    // ------------------------------------------------------
        C_Open,  A_Next, 5,   A_Next, 0,
        C_v,     A_Next, 5,   A_Error, 10,
        C_a,     A_Next, 5,   A_Error, 10,
        C_l,     A_Next, 5,   A_Error, 10,
        C_u,     A_Next, 5,   A_Error, 10,
        C_e,     A_Next, 5,   A_Error, 10,
        C_Close, A_Next, 5,   A_Error, 10,
    // ------------------------------------------------------
    // 495 - skip whitespace after <value>, then either a type
    // tag or an untyped string value
    // ------------------------------------------------------
        C_Space, A_Next, 0,   A_Jump, 5,
        C_LF,    A_Next, -5,  A_Jump, 5,
        C_CR,    A_Next, -10, A_Jump, 5,
        C_Open,  A_Next, 15,  A_Jump, 5,
        C_Open,  A_Token, T_STRING,   A_Append, 0,
        C_Any,   A_JumpX5, 67,  A_JumpX5, 67,
    // ------------------------------------------------------
    // 525 - <i4> or <int>
    // ------------------------------------------------------
        C_i,     A_Next, 5,   A_Jump, 65,
        C_Four,  A_Next, 15,  A_Jump, 5,
        C_n,     A_Next, 5,   A_Error, 11,
        C_t,     A_Next, 5,   A_Error, 11,
        C_Close, A_Next, 5,   A_Error, 11,
        C_Open,  A_Token, T_INTEGER,   A_Append, 0,
        C_Slash, A_Next, 5,   A_Error, 12,
        C_i,     A_Next, 5,   A_Error, 12,
        C_Four,  A_Next, 15,  A_Jump, 5,
        C_n,     A_Next, 5,   A_Error, 12,
        C_t,     A_Next, 5,   A_Error, 12,
        C_Close, A_Next, 5,   A_Error, 12,
        C_Any,   A_JumpX5, 53,  A_JumpX5, 53,
    // ------------------------------------------------------
    // 590 - <boolean>
    // ------------------------------------------------------
        C_b,     A_Next, 5,   A_Jump, 95,
        C_o,     A_Next, 5,   A_Error, 13,
        C_o,     A_Next, 5,   A_Error, 13,
        C_l,     A_Next, 5,   A_Error, 13,
        C_e,     A_Next, 5,   A_Error, 13,
        C_a,     A_Next, 5,   A_Error, 13,
        C_n,     A_Next, 5,   A_Error, 13,
        C_Close, A_Next, 5,   A_Error, 13,
        C_Open,  A_Token, T_BOOLEAN,   A_Append, 0,
        C_Slash, A_Next, 5,   A_Error, 14,
        C_b,     A_Next, 5,   A_Error, 14,
        C_o,     A_Next, 5,   A_Error, 14,
        C_o,     A_Next, 5,   A_Error, 14,
        C_l,     A_Next, 5,   A_Error, 14,
        C_e,     A_Next, 5,   A_Error, 14,
        C_a,     A_Next, 5,   A_Error, 14,
        C_n,     A_Next, 5,   A_Error, 14,
        C_Close, A_Next, 5,   A_Error, 14,
        C_Any,   A_JumpX5, 34,  A_JumpX5, 34,
    // ------------------------------------------------------
    // 685 - <string>
    // ------------------------------------------------------
        C_s,     A_Next, 5,   A_Jump, 85,
        C_t,     A_Next, 5,   A_Error, 15,
        C_r,     A_Next, 5,   A_Error, 15,
        C_i,     A_Next, 5,   A_Error, 15,
        C_n,     A_Next, 5,   A_Error, 15,
        C_g,     A_Next, 5,   A_Error, 15,
        C_Close, A_Next, 5,   A_Error, 15,
        C_Open,  A_Token, T_STRING,   A_Append, 0,
        C_Slash, A_Next, 5,   A_Error, 16,
        C_s,     A_Next, 5,   A_Error, 16,
        C_t,     A_Next, 5,   A_Error, 16,
        C_r,     A_Next, 5,   A_Error, 16,
        C_i,     A_Next, 5,   A_Error, 16,
        C_n,     A_Next, 5,   A_Error, 16,
        C_g,     A_Next, 5,   A_Error, 16,
        C_Close, A_Next, 5,   A_Error, 16,
        C_Any,   A_JumpX5, 17,  A_JumpX5, 17,
    // ------------------------------------------------------
    // 770 - <double>
    // ------------------------------------------------------
        C_d,     A_Next, 5,   A_Error, 17,
        C_o,     A_Next, 5,   A_Error, 17,
        C_u,     A_Next, 5,   A_Error, 17,
        C_b,     A_Next, 5,   A_Error, 17,
        C_l,     A_Next, 5,   A_Error, 17,
        C_e,     A_Next, 5,   A_Error, 17,
        C_Close, A_Next, 5,   A_Error, 17,
        C_Open,  A_Token, T_DOUBLE,   A_Append, 0,
        C_Slash, A_Next, 5,   A_Error, 18,
        C_d,     A_Next, 5,   A_Error, 18,
        C_o,     A_Next, 5,   A_Error, 18,
        C_u,     A_Next, 5,   A_Error, 18,
        C_b,     A_Next, 5,   A_Error, 18,
        C_l,     A_Next, 5,   A_Error, 18,
        C_e,     A_Next, 5,   A_Error, 18,
        C_Close, A_Next, 5,   A_Error, 18,
    // ------------------------------------------------------
    // 850 - </value>
    // ------------------------------------------------------
        C_Open,  A_Next, 5,   A_Next, 0,
        C_Slash, A_Next, 5,   A_Error, 19,
        C_v,     A_Next, 5,   A_Error, 19,
        C_a,     A_Next, 5,   A_Error, 19,
        C_l,     A_Next, 5,   A_Error, 19,
        C_u,     A_Next, 5,   A_Error, 19,
        C_e,     A_Next, 5,   A_Error, 19,
        C_Close, A_Next, 5,   A_Error, 19,
    // ------------------------------------------------------
    // 890 - </param>, then back to 320 for the next param
    // ------------------------------------------------------
        C_Open,  A_Next, 5,   A_Next, 0,
        C_Slash, A_Next, 5,   A_Error, 20,
        C_p,     A_Next, 5,   A_Error, 20,
        C_a,     A_Next, 5,   A_Error, 20,
        C_r,     A_Next, 5,   A_Error, 20,
        C_a,     A_Next, 5,   A_Error, 20,
        C_m,     A_Next, 5,   A_Error, 20,
        C_Close, A_Next, 5,   A_Error, 20,
        C_Any,   A_JumpX5, -122,  A_JumpX5, -122
    };


    /*=========================================================================
     *====  instance variables / constructor                               ====
     *=======================================================================*/


    private static final int MAX_TOKENS = 5;
    /**
     * Reused by every process() call; entries past tokenCount may be left over from earlier calls
     * and are never returned by the getters.
     */
    private byte[] tokenTypes = new byte[MAX_TOKENS];
    private String[] tokenValues = new String[MAX_TOKENS];
    /**
     * Set only when process() returns normally; it stays 0 until then and keeps its previous value
     * if a later call throws.
     */
    private int tokenCount = 0;

    /**
     * Shared across calls; each refill asks the stream for up to 1000 bytes, so it can take in
     * bytes that follow the command, and those are not handed back to the stream.
     */
    private byte[] buffer = new byte[1000];
    /**
     * Creates a XML-RPC command tokenizer
     */
    public XmlRpcCommandTokenizer()
    {
    }


    /*=========================================================================
     *====  accessor methods                                               ====
     *=======================================================================*/


    public int getTokenCount()
    {
        // Zero until a process() call has reached </methodCall>.
        return tokenCount;
    }

    public byte[] getTokenTypes()
    {
        // Copies only the first tokenCount entries, so the caller gets an array sized to the count
        // that later process() calls don't change.
        byte[] copy = new byte[tokenCount];
        System.arraycopy(tokenTypes, 0, copy, 0, tokenCount);
        return copy;
    }

    public String[] getTokenValues()
    {
        // Same copy rule as getTokenTypes; index i here pairs with index i there, and index 0 is
        // the method name after a normal return.
        String[] copy = new String[tokenCount];
        System.arraycopy(tokenValues, 0, copy, 0, tokenCount);
        return copy;
    }

    /**
     * Reads the stream and walks TABLE until </methodCall> matches, then publishes the tokens; it
     * throws IOException on a mismatch, end of stream, more than five tokens, or after the
     * deadline.
     */
    public void process(InputStream stream) throws IOException
    {

        /*
         * All the important things that need to be kept around between
         * loop iterations.  Of course, they are all local.
         */

        int state = 0;
        // Holds the bytes of the token in progress, one char per byte; it is cleared after each
        // stored token.
        StringBuffer b = new StringBuffer();

        byte[] tokenTypes = this.tokenTypes;
        String[] tokenValues = this.tokenValues;
        // Counted locally and copied to the field only on return, so a call that throws does not
        // change getTokenCount().
        int tokenCount = 0;

        // With c at 0 and action at 0, the first pass reads nothing: entry 0 expects '<',
        // mismatches, and its A_Next with offset 0 triggers the first real read.
        byte c = 0;

        byte[] table = TABLE;

        byte[] buffer = this.buffer;
        // Both start at 0, so the first A_Next finds the buffer empty and calls read.
        int bufOffset = 0;
        int bufSize = 0;

        // Also serves as the read flag for the next pass: only A_Next pulls a new byte, while the
        // jump actions clear it so the same byte is tested at the new entry.
        byte action = 0;
        int index = 0, run = 0, rc = 0;
        int loopCount = 0;
        // The deadline is 60000 uptime units after the call starts; it bounds the whole command,
        // not each read.
        long done = TINIOS.uptimeMillis() + (1000 * 60); // one minute timeout


        /*
         * This is the main loop, it continues until data has been
         * fully processed.
         */

        for (;;)
        {
            // Checked only on every tenth pass and only between reads, so a read that blocks is
            // not cut short by the deadline.
            loopCount++;
            if ((loopCount % 10) == 0)
            {
                if (TINIOS.uptimeMillis() > done)
                {
                    throw new IOException("Connection timed out");
                }
            }

            /*
             * Get the next byte of the current line.
             *
             * Note that this just gets the bytes, it does not do any
             * tokenization.
             */

            if (action == A_Next)
            {
                // Refills only after every byte of the previous block has been consumed.
                if (bufOffset >= bufSize)
                {
                    bufSize = stream.read(buffer);
                    bufOffset = 0;
					// A result of -1 ends processing with an error in any state; a result of 0
					// loops back with action still A_Next, so the read is tried again.
					if (  bufSize == -1 )
						throw new IOException("End of stream");
					else if ( bufSize == 0 )
							continue;
				}
                // c keeps the original byte, so the CR and LF entries at 500 and 505 still see
                // line breaks; only the buffer copy used in error messages is blanked.
                c = buffer[bufOffset];
                // line breaks are blanked in the buffer so error messages stay on one line
                if ( buffer[bufOffset] == C_CR || buffer[bufOffset] == C_LF )
                {
                	buffer[bufOffset] = C_Space;
                }
                // bufOffset now points just past c; the error context relies on this.
                bufOffset++;
                action = 0;
            }


            /*
             * Look at the transition table to determine what to do.
             */


            if (table[state] == c || table[state] == C_Any)
            {
                // Taken when c equals the expected byte, or when the entry is the C_Any wildcard
                // (entries 520, 585, 680, 765 and 930), which always lands here.
                action = table[state + 1];
                index = table[state + 2];
            }
            else
            {
                action = table[state + 3];
                index = table[state + 4];
            }


            /*
             * based on the action, take the specified behavior.
             */

            switch(action)
            {
                // With offset 0 the state stays on the same entry and reads on, so input is
                // skipped until the expected byte arrives; entry 0 passes over any bytes before
                // the first '<'.
                case A_Next:
                    action = A_Next;
                    state += index;
                    continue;

                case A_Jump:
                    action = 0;
                    state += index;
                    continue;

                case A_JumpX5:
                    action = 0;
                    state += index*5;
                    continue;

                case A_Append:
                    // Bytes are appended one per char, 0 to 255; the token's bytes are read as
                    // UTF-8 when it ends.
                    b.append((char)(c & 0xff));
                    action = A_Next;
                    state += index;
                    continue;

                case A_Token:
                    // Five slots hold the method name plus at most four parameter values, so a
                    // fifth parameter fails here.
                    if (tokenCount >= MAX_TOKENS)
                    {
                        throw new IOException("too many tokens");
                    }
                    tokenTypes[tokenCount] = (byte)index;
                    // For example, 'é' arrives as bytes 0xC3 0xA9, is held as chars U+00C3 U+00A9,
                    // turns back into those two bytes, and decodes to one char.
                    tokenValues[tokenCount] = new String(b.toString().getBytes("8859_1"), "UTF8");
                    b.setLength(0);
                    tokenCount++;
                    action = A_Next;
                    // Always moves one entry on, whatever the offset byte held, so the '<' that
                    // ended the token is consumed and the next entry tests the '/' of the end tag.
                    state += 5;
                    continue;

                case A_Error:
                    // c is reused to carry the error code, since the input byte is not needed
                    // after this.
                    c = (byte)index;
                    // The context is at most the 20 bytes ending at the failing byte, clipped to
                    // the start of the current block: with bufOffset 7 all 7 bytes are shown, and
                    // with bufOffset 300 bytes 280 to 299 are shown.
                    run = 20;
                    if (run > bufOffset)
                    {
                        run = bufOffset;
                    }
                    rc = bufOffset - run;
                    // The message gives the code, the state offset and the context bytes, decoded
                    // with the platform default charset.
                    throw new IOException("[" + c +"] at " + state + ", >" + new String(buffer, rc, bufOffset - rc));

                case A_Return:
                    // The only point where this call's tokens become visible to the getters.
                    this.tokenCount = tokenCount;
                    return;

                // Every TABLE entry uses one of the seven actions above, so this case is not taken
                // with the current table.
                default:
                    continue;
            }
        }
    }
}
