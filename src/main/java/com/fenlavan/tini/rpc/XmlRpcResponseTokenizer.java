/*
 * Parses one XML-RPC response from a byte stream with a table-driven state machine and keeps its
 * values as typed string tokens. process walks TABLE row by row. Each 5-byte row compares the
 * current input byte with one expected byte and picks its matched or its otherwise transition;
 * that transition either reads on, jumps, appends the byte to the pending token, stores the token,
 * throws an IOException or stops. A fault response yields a T_FAULTCODE token and then a
 * T_FAULTSTRING token; a params response yields one value token, or a T_ARRAY token followed by
 * one token per element. The getters report a result only after process reaches the closing
 * </methodResponse>.
 */
package com.fenlavan.tini.rpc;

import com.fenlavan.system.TINIOS;

import java.io.IOException;
import java.io.InputStream;

/**
 *  XmlRpcResponseTokenizer is a simple deterministic state
 *  machine that can be used to parse and tokenize an XML-RPC response.
 *  
 *  This class contains a very large table to define the 
 *  recognition state machine.  
 *
 */
public class XmlRpcResponseTokenizer
{
   /** Token type: the integer value of the faultCode member was recognized */
   public static final byte T_FAULTCODE = 1;
   /** Token type: the string value of the faultString member was recognized */
   public static final byte T_FAULTSTRING = 2;
   /** Token type: an &lt;array&gt; was recognized */
   public static final byte T_ARRAY = 3;
   /** Token type: an &lt;int&gt; or &lt;i4&gt; was recognized */
   public static final byte T_INTEGER = 4;
   /** Token type: a &lt;boolean&gt; was recognized */
   public static final byte T_BOOLEAN = 5;
   /** Token type: a &lt;string&gt; or an untyped value was recognized */
   public static final byte T_STRING = 6;
   /** Token type: a &lt;double&gt; was recognized */
   public static final byte T_DOUBLE = 7;

   /** Used for defining the state transition matrix.  If a state transition is
    *  defined by this value, then a move is made regardless of read character.
    */
   private static final byte C_Any = 0x00;
   /** Linefeed character */
   private static final byte C_LF = 0x0A;
   /** Carriage return character */
   private static final byte C_CR = 0x0D;
   /** Space character */
   private static final byte C_Space = 0x20;
   /** Forward slash character */
   private static final byte C_Slash = 0x2F;
   /** Zero (0) character */
   private static final byte C_Zero = 0x30;
   /** One (1) character */
   private static final byte C_One = 0x31;
   /** Two (2) character */
   private static final byte C_Two = 0x32;
   /** Three (3) character */
   private static final byte C_Three = 0x33;
   /** Four (4) character */
   private static final byte C_Four = 0x34;
   /** Five (5) character */
   private static final byte C_Five = 0x35;
   /** Six (6) character */
   private static final byte C_Six = 0x36;
   /** Seven (7) character */
   private static final byte C_Seven = 0x37;
   /** Eight (8) character */
   private static final byte C_Eight = 0x38;
   /** Nine (9) character */
   private static final byte C_Nine = 0x39;
   /** '&lt;' character */
   private static final byte C_Open = 0x3C;
   /** '&gt;' character */
   private static final byte C_Close = 0x3E;
   /** '?' character */
   private static final byte C_Query = 0x3F;
   /** 'A' character */
   private static final byte C_A = 0x41;
   /** 'B' character */
   private static final byte C_B = 0x42;
   /** 'C' character */
   private static final byte C_C = 0x43;
   /** 'D' character */
   private static final byte C_D = 0x44;
   /** 'E' character */
   private static final byte C_E = 0x45;
   /** 'F' character */
   private static final byte C_F = 0x46;
   /** 'G' character */
   private static final byte C_G = 0x47;
   /** 'H' character */
   private static final byte C_H = 0x48;
   /** 'I' character */
   private static final byte C_I = 0x49;
   /** 'J' character */
   private static final byte C_J = 0x4A;
   /** 'K' character */
   private static final byte C_K = 0x4B;
   /** 'L' character */
   private static final byte C_L = 0x4C;
   /** 'M' character */
   private static final byte C_M = 0x4D;
   /** 'N' character */
   private static final byte C_N = 0x4E;
   /** 'O' character */
   private static final byte C_O = 0x4F;
   /** 'P' character */
   private static final byte C_P = 0x50;
   /** 'Q' character */
   private static final byte C_Q = 0x51;
   /** 'R' character */
   private static final byte C_R = 0x52;
   /** 'S' character */
   private static final byte C_S = 0x53;
   /** 'T' character */
   private static final byte C_T = 0x54;
   /** 'U' character */
   private static final byte C_U = 0x55;
   /** 'V' character */
   private static final byte C_V = 0x56;
   /** 'W' character */
   private static final byte C_W = 0x57;
   /** 'X' character */
   private static final byte C_X = 0x58;
   /** 'Y' character */
   private static final byte C_Y = 0x59;
   /** 'Z' character */
   private static final byte C_Z = 0x5A;
   /** 'a' character */
   private static final byte C_a = 0x61;
   /** 'b' character */
   private static final byte C_b = 0x62;
   /** 'c' character */
   private static final byte C_c = 0x63;
   /** 'd' character */
   private static final byte C_d = 0x64;
   /** 'e' character */
   private static final byte C_e = 0x65;
   /** 'f' character */
   private static final byte C_f = 0x66;
   /** 'g' character */
   private static final byte C_g = 0x67;
   /** 'h' character */
   private static final byte C_h = 0x68;
   /** 'i' character */
   private static final byte C_i = 0x69;
   /** 'j' character */
   private static final byte C_j = 0x6A;
   /** 'k' character */
   private static final byte C_k = 0x6B;
   /** 'l' character */
   private static final byte C_l = 0x6C;
   /** 'm' character */
   private static final byte C_m = 0x6D;
   /** 'n' character */
   private static final byte C_n = 0x6E;
   /** 'o' character */
   private static final byte C_o = 0x6F;
   /** 'p' character */
   private static final byte C_p = 0x70;
   /** 'q' character */
   private static final byte C_q = 0x71;
   /** 'r' character */
   private static final byte C_r = 0x72;
   /** 's' character */
   private static final byte C_s = 0x73;
   /** 't' character */
   private static final byte C_t = 0x74;
   /** 'u' character */
   private static final byte C_u = 0x75;
   /** 'v' character */
   private static final byte C_v = 0x76;
   /** 'w' character */
   private static final byte C_w = 0x77;
   /** 'x' character */
   private static final byte C_x = 0x78;
   /** 'y' character */
   private static final byte C_y = 0x79;
   /** 'z' character */
   private static final byte C_z = 0x7A;

   /** Read the next character and move the given number of bytes in the table */
   private static final byte A_Next = 1;
   /** Move the given number of bytes in the table without reading */
   private static final byte A_Jump = 2;
   /** Move 5 times the given offset in the table without reading */
   private static final byte A_JumpX5 = 3;
   /** Append the current character to the token, read the next one and move */
   private static final byte A_Append = 4;
   /** A token was found, store it appropriately */
   private static final byte A_Token = 5;
   /** An error occurred */
   private static final byte A_Error = 6;
   /** Parsing finished */
   private static final byte A_Return = 7;

   /** The transition table for the character state machine */
   private static final byte[] TABLE = {
// Character // Action if matched // Value // Action otherwise // Value
// Offsets are in bytes; each row is 5 bytes long.

       /*
        * Skip up to "<?xml", then up to "?>"
        */
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Query  , A_Next   , 5    , A_Next   , -5   ,
      C_x      , A_Next   , 5    , A_Next   , -10  ,
      C_m      , A_Next   , 5    , A_Error  , 1    ,
      C_l      , A_Next   , 5    , A_Error  , 1    ,
      C_Query  , A_Next   , 5    , A_Next   , 0    ,
      C_Close  , A_Next   , 5    , A_Error  , 1    ,

       /*
        * <methodResponse>
        */
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_m      , A_Next   , 5    , A_Error  , 2    ,
      C_e      , A_Next   , 5    , A_Error  , 2    ,
      C_t      , A_Next   , 5    , A_Error  , 2    ,
      C_h      , A_Next   , 5    , A_Error  , 2    ,
      C_o      , A_Next   , 5    , A_Error  , 2    ,
      C_d      , A_Next   , 5    , A_Error  , 2    ,
      C_R      , A_Next   , 5    , A_Error  , 2    ,
      C_e      , A_Next   , 5    , A_Error  , 2    ,
      C_s      , A_Next   , 5    , A_Error  , 2    ,
      C_p      , A_Next   , 5    , A_Error  , 2    ,
      C_o      , A_Next   , 5    , A_Error  , 2    ,
      C_n      , A_Next   , 5    , A_Error  , 2    ,
      C_s      , A_Next   , 5    , A_Error  , 2    ,
      C_e      , A_Next   , 5    , A_Error  , 2    ,
      C_Close  , A_Next   , 5    , A_Error  , 2    ,

       /*
        * <fault>, otherwise continue with <params>
        */
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_f      , A_Next   , 5    , A_JumpX5 , 88   ,
      C_a      , A_Next   , 5    , A_Error  , 3    ,
      C_u      , A_Next   , 5    , A_Error  , 3    ,
      C_l      , A_Next   , 5    , A_Error  , 3    ,
      C_t      , A_Next   , 5    , A_Error  , 3    ,
      C_Close  , A_Next   , 5    , A_Error  , 3    ,

       /*
        * <value><struct><member><name>faultCode</name><value><int> or <i4>
        */
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_v      , A_Next   , 5    , A_Error  , 4    ,
      C_a      , A_Next   , 5    , A_Error  , 4    ,
      C_l      , A_Next   , 5    , A_Error  , 4    ,
      C_u      , A_Next   , 5    , A_Error  , 4    ,
      C_e      , A_Next   , 5    , A_Error  , 4    ,
      C_Close  , A_Next   , 5    , A_Error  , 4    ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_s      , A_Next   , 5    , A_Error  , 5    ,
      C_t      , A_Next   , 5    , A_Error  , 5    ,
      C_r      , A_Next   , 5    , A_Error  , 5    ,
      C_u      , A_Next   , 5    , A_Error  , 5    ,
      C_c      , A_Next   , 5    , A_Error  , 5    ,
      C_t      , A_Next   , 5    , A_Error  , 5    ,
      C_Close  , A_Next   , 5    , A_Error  , 5    ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_m      , A_Next   , 5    , A_Error  , 6    ,
      C_e      , A_Next   , 5    , A_Error  , 6    ,
      C_m      , A_Next   , 5    , A_Error  , 6    ,
      C_b      , A_Next   , 5    , A_Error  , 6    ,
      C_e      , A_Next   , 5    , A_Error  , 6    ,
      C_r      , A_Next   , 5    , A_Error  , 6    ,
      C_Close  , A_Next   , 5    , A_Error  , 6    ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_n      , A_Next   , 5    , A_Error  , 7    ,
      C_a      , A_Next   , 5    , A_Error  , 7    ,
      C_m      , A_Next   , 5    , A_Error  , 7    ,
      C_e      , A_Next   , 5    , A_Error  , 7    ,
      C_Close  , A_Next   , 5    , A_Error  , 7    ,
      C_f      , A_Next   , 5    , A_Error  , 8    ,
      C_a      , A_Next   , 5    , A_Error  , 8    ,
      C_u      , A_Next   , 5    , A_Error  , 8    ,
      C_l      , A_Next   , 5    , A_Error  , 8    ,
      C_t      , A_Next   , 5    , A_Error  , 8    ,
      C_C      , A_Next   , 5    , A_Error  , 8    ,
      C_o      , A_Next   , 5    , A_Error  , 8    ,
      C_d      , A_Next   , 5    , A_Error  , 8    ,
      C_e      , A_Next   , 5    , A_Error  , 8    ,
      C_Open   , A_Next   , 5    , A_Error  , 9    ,
      C_Slash  , A_Next   , 5    , A_Error  , 9    ,
      C_n      , A_Next   , 5    , A_Error  , 9    ,
      C_a      , A_Next   , 5    , A_Error  , 9    ,
      C_m      , A_Next   , 5    , A_Error  , 9    ,
      C_e      , A_Next   , 5    , A_Error  , 9    ,
      C_Close  , A_Next   , 5    , A_Error  , 9    ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_v      , A_Next   , 5    , A_Error  , 10   ,
      C_a      , A_Next   , 5    , A_Error  , 10   ,
      C_l      , A_Next   , 5    , A_Error  , 10   ,
      C_u      , A_Next   , 5    , A_Error  , 10   ,
      C_e      , A_Next   , 5    , A_Error  , 10   ,
      C_Close  , A_Next   , 5    , A_Error  , 10   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_i      , A_Next   , 5    , A_Error  , 11   ,
      C_Four   , A_Next   , 15   , A_Jump   , 5    ,
      C_n      , A_Next   , 5    , A_Error  , 11   ,
      C_t      , A_Next   , 5    , A_Error  , 11   ,
      C_Close  , A_Next   , 5    , A_Error  , 11   ,

       /*
        * The faultCode value
        */
      C_Open   , A_Token  , T_FAULTCODE , A_Append , 0 ,

       /*
        * </int> or </i4></value></member><member><name>faultString</name><value><string>
        */
      C_Slash  , A_Next   , 5    , A_Error  , 12   ,
      C_i      , A_Next   , 5    , A_Error  , 12   ,
      C_Four   , A_Next   , 15   , A_Jump   , 5    ,
      C_n      , A_Next   , 5    , A_Error  , 12   ,
      C_t      , A_Next   , 5    , A_Error  , 12   ,
      C_Close  , A_Next   , 5    , A_Error  , 12   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 13   ,
      C_v      , A_Next   , 5    , A_Error  , 13   ,
      C_a      , A_Next   , 5    , A_Error  , 13   ,
      C_l      , A_Next   , 5    , A_Error  , 13   ,
      C_u      , A_Next   , 5    , A_Error  , 13   ,
      C_e      , A_Next   , 5    , A_Error  , 13   ,
      C_Close  , A_Next   , 5    , A_Error  , 13   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 14   ,
      C_m      , A_Next   , 5    , A_Error  , 14   ,
      C_e      , A_Next   , 5    , A_Error  , 14   ,
      C_m      , A_Next   , 5    , A_Error  , 14   ,
      C_b      , A_Next   , 5    , A_Error  , 14   ,
      C_e      , A_Next   , 5    , A_Error  , 14   ,
      C_r      , A_Next   , 5    , A_Error  , 14   ,
      C_Close  , A_Next   , 10   , A_Error  , 14   ,

       /*
        * Continue with <params>
        */
      C_Any    , A_JumpX5 , 116  , A_JumpX5 , 116  ,

      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_m      , A_Next   , 5    , A_Error  , 15   ,
      C_e      , A_Next   , 5    , A_Error  , 15   ,
      C_m      , A_Next   , 5    , A_Error  , 15   ,
      C_b      , A_Next   , 5    , A_Error  , 15   ,
      C_e      , A_Next   , 5    , A_Error  , 15   ,
      C_r      , A_Next   , 5    , A_Error  , 15   ,
      C_Close  , A_Next   , 5    , A_Error  , 15   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_n      , A_Next   , 5    , A_Error  , 16   ,
      C_a      , A_Next   , 5    , A_Error  , 16   ,
      C_m      , A_Next   , 5    , A_Error  , 16   ,
      C_e      , A_Next   , 5    , A_Error  , 16   ,
      C_Close  , A_Next   , 5    , A_Error  , 16   ,
      C_f      , A_Next   , 5    , A_Error  , 17   ,
      C_a      , A_Next   , 5    , A_Error  , 17   ,
      C_u      , A_Next   , 5    , A_Error  , 17   ,
      C_l      , A_Next   , 5    , A_Error  , 17   ,
      C_t      , A_Next   , 5    , A_Error  , 17   ,
      C_S      , A_Next   , 5    , A_Error  , 17   ,
      C_t      , A_Next   , 5    , A_Error  , 17   ,
      C_r      , A_Next   , 5    , A_Error  , 17   ,
      C_i      , A_Next   , 5    , A_Error  , 17   ,
      C_n      , A_Next   , 5    , A_Error  , 17   ,
      C_g      , A_Next   , 5    , A_Error  , 17   ,
      C_Open   , A_Next   , 5    , A_Error  , 18   ,
      C_Slash  , A_Next   , 5    , A_Error  , 18   ,
      C_n      , A_Next   , 5    , A_Error  , 18   ,
      C_a      , A_Next   , 5    , A_Error  , 18   ,
      C_m      , A_Next   , 5    , A_Error  , 18   ,
      C_e      , A_Next   , 5    , A_Error  , 18   ,
      C_Close  , A_Next   , 5    , A_Error  , 18   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_v      , A_Next   , 5    , A_Error  , 19   ,
      C_a      , A_Next   , 5    , A_Error  , 19   ,
      C_l      , A_Next   , 5    , A_Error  , 19   ,
      C_u      , A_Next   , 5    , A_Error  , 19   ,
      C_e      , A_Next   , 5    , A_Error  , 19   ,
      C_Close  , A_Next   , 5    , A_Error  , 19   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_s      , A_Next   , 5    , A_Error  , 20   ,
      C_t      , A_Next   , 5    , A_Error  , 20   ,
      C_r      , A_Next   , 5    , A_Error  , 20   ,
      C_i      , A_Next   , 5    , A_Error  , 20   ,
      C_n      , A_Next   , 5    , A_Error  , 20   ,
      C_g      , A_Next   , 5    , A_Error  , 20   ,
      C_Close  , A_Next   , 5    , A_Error  , 20   ,

       /*
        * The faultString value
        */
      C_Open   , A_Token  , T_FAULTSTRING , A_Append , 0 ,

       /*
        * </string></value></member></struct></value></fault></methodResponse>
        */
      C_Slash  , A_Next   , 5    , A_Error  , 21   ,
      C_s      , A_Next   , 5    , A_Error  , 21   ,
      C_t      , A_Next   , 5    , A_Error  , 21   ,
      C_r      , A_Next   , 5    , A_Error  , 21   ,
      C_i      , A_Next   , 5    , A_Error  , 21   ,
      C_n      , A_Next   , 5    , A_Error  , 21   ,
      C_g      , A_Next   , 5    , A_Error  , 21   ,
      C_Close  , A_Next   , 5    , A_Error  , 21   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 22   ,
      C_v      , A_Next   , 5    , A_Error  , 22   ,
      C_a      , A_Next   , 5    , A_Error  , 22   ,
      C_l      , A_Next   , 5    , A_Error  , 22   ,
      C_u      , A_Next   , 5    , A_Error  , 22   ,
      C_e      , A_Next   , 5    , A_Error  , 22   ,
      C_Close  , A_Next   , 5    , A_Error  , 22   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 23   ,
      C_m      , A_Next   , 5    , A_Error  , 23   ,
      C_e      , A_Next   , 5    , A_Error  , 23   ,
      C_m      , A_Next   , 5    , A_Error  , 23   ,
      C_b      , A_Next   , 5    , A_Error  , 23   ,
      C_e      , A_Next   , 5    , A_Error  , 23   ,
      C_r      , A_Next   , 5    , A_Error  , 23   ,
      C_Close  , A_Next   , 5    , A_Error  , 23   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 24   ,
      C_s      , A_Next   , 5    , A_Error  , 24   ,
      C_t      , A_Next   , 5    , A_Error  , 24   ,
      C_r      , A_Next   , 5    , A_Error  , 24   ,
      C_u      , A_Next   , 5    , A_Error  , 24   ,
      C_c      , A_Next   , 5    , A_Error  , 24   ,
      C_t      , A_Next   , 5    , A_Error  , 24   ,
      C_Close  , A_Next   , 5    , A_Error  , 24   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 25   ,
      C_v      , A_Next   , 5    , A_Error  , 25   ,
      C_a      , A_Next   , 5    , A_Error  , 25   ,
      C_l      , A_Next   , 5    , A_Error  , 25   ,
      C_u      , A_Next   , 5    , A_Error  , 25   ,
      C_e      , A_Next   , 5    , A_Error  , 25   ,
      C_Close  , A_Next   , 5    , A_Error  , 25   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 26   ,
      C_f      , A_Next   , 5    , A_Error  , 26   ,
      C_a      , A_Next   , 5    , A_Error  , 26   ,
      C_u      , A_Next   , 5    , A_Error  , 26   ,
      C_l      , A_Next   , 5    , A_Error  , 26   ,
      C_t      , A_Next   , 5    , A_Error  , 26   ,
      C_Close  , A_Next   , 5    , A_Error  , 26   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 27   ,
      C_m      , A_Next   , 5    , A_Error  , 27   ,
      C_e      , A_Next   , 5    , A_Error  , 27   ,
      C_t      , A_Next   , 5    , A_Error  , 27   ,
      C_h      , A_Next   , 5    , A_Error  , 27   ,
      C_o      , A_Next   , 5    , A_Error  , 27   ,
      C_d      , A_Next   , 5    , A_Error  , 27   ,
      C_R      , A_Next   , 5    , A_Error  , 27   ,
      C_e      , A_Next   , 5    , A_Error  , 27   ,
      C_s      , A_Next   , 5    , A_Error  , 27   ,
      C_p      , A_Next   , 5    , A_Error  , 27   ,
      C_o      , A_Next   , 5    , A_Error  , 27   ,
      C_n      , A_Next   , 5    , A_Error  , 27   ,
      C_s      , A_Next   , 5    , A_Error  , 27   ,
      C_e      , A_Next   , 5    , A_Error  , 27   ,
      C_Close  , A_Return , 0    , A_Error  , 27   ,

       /*
        * params><param><value>
        */
      C_p      , A_Next   , 5    , A_Error  , 28   ,
      C_a      , A_Next   , 5    , A_Error  , 28   ,
      C_r      , A_Next   , 5    , A_Error  , 28   ,
      C_a      , A_Next   , 5    , A_Error  , 28   ,
      C_m      , A_Next   , 5    , A_Error  , 28   ,
      C_s      , A_Next   , 5    , A_Error  , 28   ,
      C_Close  , A_Next   , 5    , A_Error  , 28   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_p      , A_Next   , 5    , A_Error  , 29   ,
      C_a      , A_Next   , 5    , A_Error  , 29   ,
      C_r      , A_Next   , 5    , A_Error  , 29   ,
      C_a      , A_Next   , 5    , A_Error  , 29   ,
      C_m      , A_Next   , 5    , A_Error  , 29   ,
      C_Close  , A_Next   , 5    , A_Error  , 29   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_v      , A_Next   , 5    , A_Error  , 30   ,
      C_a      , A_Next   , 5    , A_Error  , 30   ,
      C_l      , A_Next   , 5    , A_Error  , 30   ,
      C_u      , A_Next   , 5    , A_Error  , 30   ,
      C_e      , A_Next   , 5    , A_Error  , 30   ,
      C_Close  , A_Next   , 5    , A_Error  , 30   ,

       /*
        * Skip white space; a '<' starts a typed value,
        * anything else is an untyped string value
        */
      C_Space  , A_Next   , 0    , A_Jump   , 5    ,
      C_LF     , A_Next   , -5   , A_Jump   , 5    ,
      C_CR     , A_Next   , -10  , A_Jump   , 5    ,
      C_Open   , A_Next   , 15   , A_Jump   , 5    ,
      C_Open   , A_Token  , T_STRING , A_Append , 0 ,
      C_Any    , A_JumpX5 , 68   , A_JumpX5 , 68   ,

       /*
        * Typed value: <array>, <int>, <i4>, <boolean>, <string> or <double>
        */
      C_a      , A_JumpX5 , 108  , A_Jump   , 5    ,
      C_i      , A_Next   , 5    , A_Jump   , 65   ,
      C_Four   , A_Next   , 15   , A_Jump   , 5    ,
      C_n      , A_Next   , 5    , A_Error  , 31   ,
      C_t      , A_Next   , 5    , A_Error  , 31   ,
      C_Close  , A_Next   , 5    , A_Error  , 31   ,
      C_Open   , A_Token  , T_INTEGER , A_Append , 0 ,
      C_Slash  , A_Next   , 5    , A_Error  , 32   ,
      C_i      , A_Next   , 5    , A_Error  , 32   ,
      C_Four   , A_Next   , 15   , A_Jump   , 5    ,
      C_n      , A_Next   , 5    , A_Error  , 32   ,
      C_t      , A_Next   , 5    , A_Error  , 32   ,
      C_Close  , A_Next   , 5    , A_Error  , 32   ,
      C_Any    , A_JumpX5 , 53   , A_JumpX5 , 53   ,
      C_b      , A_Next   , 5    , A_Jump   , 95   ,
      C_o      , A_Next   , 5    , A_Error  , 33   ,
      C_o      , A_Next   , 5    , A_Error  , 33   ,
      C_l      , A_Next   , 5    , A_Error  , 33   ,
      C_e      , A_Next   , 5    , A_Error  , 33   ,
      C_a      , A_Next   , 5    , A_Error  , 33   ,
      C_n      , A_Next   , 5    , A_Error  , 33   ,
      C_Close  , A_Next   , 5    , A_Error  , 33   ,
      C_Open   , A_Token  , T_BOOLEAN , A_Append , 0 ,
      C_Slash  , A_Next   , 5    , A_Error  , 34   ,
      C_b      , A_Next   , 5    , A_Error  , 34   ,
      C_o      , A_Next   , 5    , A_Error  , 34   ,
      C_o      , A_Next   , 5    , A_Error  , 34   ,
      C_l      , A_Next   , 5    , A_Error  , 34   ,
      C_e      , A_Next   , 5    , A_Error  , 34   ,
      C_a      , A_Next   , 5    , A_Error  , 34   ,
      C_n      , A_Next   , 5    , A_Error  , 34   ,
      C_Close  , A_Next   , 5    , A_Error  , 34   ,
      C_Any    , A_JumpX5 , 34   , A_JumpX5 , 34   ,
      C_s      , A_Next   , 5    , A_Jump   , 85   ,
      C_t      , A_Next   , 5    , A_Error  , 35   ,
      C_r      , A_Next   , 5    , A_Error  , 35   ,
      C_i      , A_Next   , 5    , A_Error  , 35   ,
      C_n      , A_Next   , 5    , A_Error  , 35   ,
      C_g      , A_Next   , 5    , A_Error  , 35   ,
      C_Close  , A_Next   , 5    , A_Error  , 35   ,
      C_Open   , A_Token  , T_STRING , A_Append , 0 ,
      C_Slash  , A_Next   , 5    , A_Error  , 36   ,
      C_s      , A_Next   , 5    , A_Error  , 36   ,
      C_t      , A_Next   , 5    , A_Error  , 36   ,
      C_r      , A_Next   , 5    , A_Error  , 36   ,
      C_i      , A_Next   , 5    , A_Error  , 36   ,
      C_n      , A_Next   , 5    , A_Error  , 36   ,
      C_g      , A_Next   , 5    , A_Error  , 36   ,
      C_Close  , A_Next   , 5    , A_Error  , 36   ,
      C_Any    , A_JumpX5 , 17   , A_JumpX5 , 17   ,
      C_d      , A_Next   , 5    , A_Error  , 37   ,
      C_o      , A_Next   , 5    , A_Error  , 37   ,
      C_u      , A_Next   , 5    , A_Error  , 37   ,
      C_b      , A_Next   , 5    , A_Error  , 37   ,
      C_l      , A_Next   , 5    , A_Error  , 37   ,
      C_e      , A_Next   , 5    , A_Error  , 37   ,
      C_Close  , A_Next   , 5    , A_Error  , 37   ,
      C_Open   , A_Token  , T_DOUBLE , A_Append , 0 ,
      C_Slash  , A_Next   , 5    , A_Error  , 38   ,
      C_d      , A_Next   , 5    , A_Error  , 38   ,
      C_o      , A_Next   , 5    , A_Error  , 38   ,
      C_u      , A_Next   , 5    , A_Error  , 38   ,
      C_b      , A_Next   , 5    , A_Error  , 38   ,
      C_l      , A_Next   , 5    , A_Error  , 38   ,
      C_e      , A_Next   , 5    , A_Error  , 38   ,
      C_Close  , A_Next   , 5    , A_Error  , 38   ,

       /*
        * </value></param></params></methodResponse>
        */
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 39   ,
      C_v      , A_Next   , 5    , A_Error  , 39   ,
      C_a      , A_Next   , 5    , A_Error  , 39   ,
      C_l      , A_Next   , 5    , A_Error  , 39   ,
      C_u      , A_Next   , 5    , A_Error  , 39   ,
      C_e      , A_Next   , 5    , A_Error  , 39   ,
      C_Close  , A_Next   , 5    , A_Error  , 39   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 40   ,
      C_p      , A_Next   , 5    , A_Error  , 40   ,
      C_a      , A_Next   , 5    , A_Error  , 40   ,
      C_r      , A_Next   , 5    , A_Error  , 40   ,
      C_a      , A_Next   , 5    , A_Error  , 40   ,
      C_m      , A_Next   , 5    , A_Error  , 40   ,
      C_Close  , A_Next   , 5    , A_Error  , 40   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 41   ,
      C_p      , A_Next   , 5    , A_Error  , 41   ,
      C_a      , A_Next   , 5    , A_Error  , 41   ,
      C_r      , A_Next   , 5    , A_Error  , 41   ,
      C_a      , A_Next   , 5    , A_Error  , 41   ,
      C_m      , A_Next   , 5    , A_Error  , 41   ,
      C_s      , A_Next   , 5    , A_Error  , 41   ,
      C_Close  , A_Next   , 5    , A_Error  , 41   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 42   ,
      C_m      , A_Next   , 5    , A_Error  , 42   ,
      C_e      , A_Next   , 5    , A_Error  , 42   ,
      C_t      , A_Next   , 5    , A_Error  , 42   ,
      C_h      , A_Next   , 5    , A_Error  , 42   ,
      C_o      , A_Next   , 5    , A_Error  , 42   ,
      C_d      , A_Next   , 5    , A_Error  , 42   ,
      C_R      , A_Next   , 5    , A_Error  , 42   ,
      C_e      , A_Next   , 5    , A_Error  , 42   ,
      C_s      , A_Next   , 5    , A_Error  , 42   ,
      C_p      , A_Next   , 5    , A_Error  , 42   ,
      C_o      , A_Next   , 5    , A_Error  , 42   ,
      C_n      , A_Next   , 5    , A_Error  , 42   ,
      C_s      , A_Next   , 5    , A_Error  , 42   ,
      C_e      , A_Next   , 5    , A_Error  , 42   ,
      C_Close  , A_Return , 0    , A_Error  , 42   ,

       /*
        * array><data><value>
        */
      C_a      , A_Token  , T_ARRAY , A_Error , 43  ,
      C_r      , A_Next   , 5    , A_Error  , 43   ,
      C_r      , A_Next   , 5    , A_Error  , 43   ,
      C_a      , A_Next   , 5    , A_Error  , 43   ,
      C_y      , A_Next   , 5    , A_Error  , 43   ,
      C_Close  , A_Next   , 5    , A_Error  , 43   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_d      , A_Next   , 5    , A_Error  , 44   ,
      C_a      , A_Next   , 5    , A_Error  , 44   ,
      C_t      , A_Next   , 5    , A_Error  , 44   ,
      C_a      , A_Next   , 5    , A_Error  , 44   ,
      C_Close  , A_Next   , 5    , A_Error  , 44   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_v      , A_Next   , 5    , A_Error  , 45   ,
      C_a      , A_Next   , 5    , A_Error  , 45   ,
      C_l      , A_Next   , 5    , A_Error  , 45   ,
      C_u      , A_Next   , 5    , A_Error  , 45   ,
      C_e      , A_Next   , 5    , A_Error  , 45   ,
      C_Close  , A_Next   , 5    , A_Error  , 45   ,

       /*
        * Array element: skip white space, then an untyped or typed value
        */
      C_Space  , A_Next   , 0    , A_Jump   , 5    ,
      C_LF     , A_Next   , -5   , A_Jump   , 5    ,
      C_CR     , A_Next   , -10  , A_Jump   , 5    ,
      C_Open   , A_Next   , 15   , A_Jump   , 5    ,
      C_Open   , A_Token  , T_STRING , A_Append , 0 ,
      C_Any    , A_JumpX5 , 67   , A_JumpX5 , 67   ,
      C_i      , A_Next   , 5    , A_Jump   , 65   ,
      C_Four   , A_Next   , 15   , A_Jump   , 5    ,
      C_n      , A_Next   , 5    , A_Error  , 46   ,
      C_t      , A_Next   , 5    , A_Error  , 46   ,
      C_Close  , A_Next   , 5    , A_Error  , 46   ,
      C_Open   , A_Token  , T_INTEGER , A_Append , 0 ,
      C_Slash  , A_Next   , 5    , A_Error  , 47   ,
      C_i      , A_Next   , 5    , A_Error  , 47   ,
      C_Four   , A_Next   , 15   , A_Jump   , 5    ,
      C_n      , A_Next   , 5    , A_Error  , 47   ,
      C_t      , A_Next   , 5    , A_Error  , 47   ,
      C_Close  , A_Next   , 5    , A_Error  , 47   ,
      C_Any    , A_JumpX5 , 53   , A_JumpX5 , 53   ,
      C_b      , A_Next   , 5    , A_Jump   , 95   ,
      C_o      , A_Next   , 5    , A_Error  , 48   ,
      C_o      , A_Next   , 5    , A_Error  , 48   ,
      C_l      , A_Next   , 5    , A_Error  , 48   ,
      C_e      , A_Next   , 5    , A_Error  , 48   ,
      C_a      , A_Next   , 5    , A_Error  , 48   ,
      C_n      , A_Next   , 5    , A_Error  , 48   ,
      C_Close  , A_Next   , 5    , A_Error  , 48   ,
      C_Open   , A_Token  , T_BOOLEAN , A_Append , 0 ,
      C_Slash  , A_Next   , 5    , A_Error  , 49   ,
      C_b      , A_Next   , 5    , A_Error  , 49   ,
      C_o      , A_Next   , 5    , A_Error  , 49   ,
      C_o      , A_Next   , 5    , A_Error  , 49   ,
      C_l      , A_Next   , 5    , A_Error  , 49   ,
      C_e      , A_Next   , 5    , A_Error  , 49   ,
      C_a      , A_Next   , 5    , A_Error  , 49   ,
      C_n      , A_Next   , 5    , A_Error  , 49   ,
      C_Close  , A_Next   , 5    , A_Error  , 49   ,
      C_Any    , A_JumpX5 , 34   , A_JumpX5 , 34   ,
      C_s      , A_Next   , 5    , A_Jump   , 85   ,
      C_t      , A_Next   , 5    , A_Error  , 50   ,
      C_r      , A_Next   , 5    , A_Error  , 50   ,
      C_i      , A_Next   , 5    , A_Error  , 50   ,
      C_n      , A_Next   , 5    , A_Error  , 50   ,
      C_g      , A_Next   , 5    , A_Error  , 50   ,
      C_Close  , A_Next   , 5    , A_Error  , 50   ,
      C_Open   , A_Token  , T_STRING , A_Append , 0 ,
      C_Slash  , A_Next   , 5    , A_Error  , 51   ,
      C_s      , A_Next   , 5    , A_Error  , 51   ,
      C_t      , A_Next   , 5    , A_Error  , 51   ,
      C_r      , A_Next   , 5    , A_Error  , 51   ,
      C_i      , A_Next   , 5    , A_Error  , 51   ,
      C_n      , A_Next   , 5    , A_Error  , 51   ,
      C_g      , A_Next   , 5    , A_Error  , 51   ,
      C_Close  , A_Next   , 5    , A_Error  , 51   ,
      C_Any    , A_JumpX5 , 17   , A_JumpX5 , 17   ,
      C_d      , A_Next   , 5    , A_Error  , 52   ,
      C_o      , A_Next   , 5    , A_Error  , 52   ,
      C_u      , A_Next   , 5    , A_Error  , 52   ,
      C_b      , A_Next   , 5    , A_Error  , 52   ,
      C_l      , A_Next   , 5    , A_Error  , 52   ,
      C_e      , A_Next   , 5    , A_Error  , 52   ,
      C_Close  , A_Next   , 5    , A_Error  , 52   ,
      C_Open   , A_Token  , T_DOUBLE , A_Append , 0 ,
      C_Slash  , A_Next   , 5    , A_Error  , 53   ,
      C_d      , A_Next   , 5    , A_Error  , 53   ,
      C_o      , A_Next   , 5    , A_Error  , 53   ,
      C_u      , A_Next   , 5    , A_Error  , 53   ,
      C_b      , A_Next   , 5    , A_Error  , 53   ,
      C_l      , A_Next   , 5    , A_Error  , 53   ,
      C_e      , A_Next   , 5    , A_Error  , 53   ,
      C_Close  , A_Next   , 5    , A_Error  , 53   ,

       /*
        * </value>, then either the next <value> of the array or
        * </data></array></value></param></params></methodResponse>
        */
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 54   ,
      C_v      , A_Next   , 5    , A_Error  , 54   ,
      C_a      , A_Next   , 5    , A_Error  , 54   ,
      C_l      , A_Next   , 5    , A_Error  , 54   ,
      C_u      , A_Next   , 5    , A_Error  , 54   ,
      C_e      , A_Next   , 5    , A_Error  , 54   ,
      C_Close  , A_Next   , 5    , A_Error  , 54   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_JumpX5 , -86  ,
      C_d      , A_Next   , 5    , A_Error  , 55   ,
      C_a      , A_Next   , 5    , A_Error  , 55   ,
      C_t      , A_Next   , 5    , A_Error  , 55   ,
      C_a      , A_Next   , 5    , A_Error  , 55   ,
      C_Close  , A_Next   , 5    , A_Error  , 55   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 56   ,
      C_a      , A_Next   , 5    , A_Error  , 56   ,
      C_r      , A_Next   , 5    , A_Error  , 56   ,
      C_r      , A_Next   , 5    , A_Error  , 56   ,
      C_a      , A_Next   , 5    , A_Error  , 56   ,
      C_y      , A_Next   , 5    , A_Error  , 56   ,
      C_Close  , A_Next   , 5    , A_Error  , 56   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 57   ,
      C_v      , A_Next   , 5    , A_Error  , 57   ,
      C_a      , A_Next   , 5    , A_Error  , 57   ,
      C_l      , A_Next   , 5    , A_Error  , 57   ,
      C_u      , A_Next   , 5    , A_Error  , 57   ,
      C_e      , A_Next   , 5    , A_Error  , 57   ,
      C_Close  , A_Next   , 5    , A_Error  , 57   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 58   ,
      C_p      , A_Next   , 5    , A_Error  , 58   ,
      C_a      , A_Next   , 5    , A_Error  , 58   ,
      C_r      , A_Next   , 5    , A_Error  , 58   ,
      C_a      , A_Next   , 5    , A_Error  , 58   ,
      C_m      , A_Next   , 5    , A_Error  , 58   ,
      C_Close  , A_Next   , 5    , A_Error  , 58   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 59   ,
      C_p      , A_Next   , 5    , A_Error  , 59   ,
      C_a      , A_Next   , 5    , A_Error  , 59   ,
      C_r      , A_Next   , 5    , A_Error  , 59   ,
      C_a      , A_Next   , 5    , A_Error  , 59   ,
      C_m      , A_Next   , 5    , A_Error  , 59   ,
      C_s      , A_Next   , 5    , A_Error  , 59   ,
      C_Close  , A_Next   , 5    , A_Error  , 59   ,
      C_Open   , A_Next   , 5    , A_Next   , 0    ,
      C_Slash  , A_Next   , 5    , A_Error  , 60   ,
      C_m      , A_Next   , 5    , A_Error  , 60   ,
      C_e      , A_Next   , 5    , A_Error  , 60   ,
      C_t      , A_Next   , 5    , A_Error  , 60   ,
      C_h      , A_Next   , 5    , A_Error  , 60   ,
      C_o      , A_Next   , 5    , A_Error  , 60   ,
      C_d      , A_Next   , 5    , A_Error  , 60   ,
      C_R      , A_Next   , 5    , A_Error  , 60   ,
      C_e      , A_Next   , 5    , A_Error  , 60   ,
      C_s      , A_Next   , 5    , A_Error  , 60   ,
      C_p      , A_Next   , 5    , A_Error  , 60   ,
      C_o      , A_Next   , 5    , A_Error  , 60   ,
      C_n      , A_Next   , 5    , A_Error  , 60   ,
      C_s      , A_Next   , 5    , A_Error  , 60   ,
      C_e      , A_Next   , 5    , A_Error  , 60   ,
      C_Close  , A_Return , 0    , A_Error  , 60   ,
			};

   /** How many tokens have been processed */
   private int tokenCount = 0;
   /** Contains an array of token types */
   private byte[] tokenTypes = new byte[ MAX_TOKENS ];
   /** Contains an array of tokens */
   private String[] tokenValues = new String[ MAX_TOKENS ];
   /** Maximum number of tokens */
   private static final int MAX_TOKENS = 50;
   /** The input buffer */
   private byte[] buffer = new byte[ 1000 ];

   /** Default constructor */
   public XmlRpcResponseTokenizer()
   {
   }

   /** Returns the number of tokens that have been processed */
   public int getTokenCount()
   {
      // Stays 0 until a process call reaches A_Return. A call that throws leaves the count from
      // the previous successful call in place, while the type and value arrays may already hold
      // entries written by the failed call at the front.
      return tokenCount;
   }

   /** Returns an array of token types */
   public byte[] getTokenTypes()
   {
      // Copies only the first tokenCount types into a new array of exactly that length, so slots
      // past the count never reach the caller; before any completed parse the result is empty.
      byte[] b = new byte[ tokenCount ];
      System.arraycopy( tokenTypes, 0, b, 0, tokenCount );
      return b;
   }

   /** Returns an array of tokens */
   public String[] getTokenValues()
   {
      // Entry i here is the text of the token whose type is entry i of getTokenTypes, so the two
      // arrays are read in pairs. For an array response, entry 0 is T_ARRAY with an empty string
      // and the elements follow in document order.
      String[] s = new String[ tokenCount ];
      System.arraycopy( tokenValues, 0, s, 0, tokenCount );
      return s;
   }

   /** Called to process an input stream */
   public void process( InputStream in ) throws IOException
   {
      // Starts at row 0, which reads on until a '<'. The next rows require "?xml" and then skip to
      // the first '?', which must be followed by '>'. The first '<' after that must open
      // "methodResponse>". state always stays a multiple of 5: every row is 5 bytes, every offset
      // the table uses is a multiple of 5, A_JumpX5 multiplies by 5 and A_Token moves exactly 5.
      int state = 0x0;         // offset of the current row in the table
      // Keeps its byte across A_Jump and A_JumpX5 steps, so the row reached is tested against the
      // same byte. Its start value 0 does not equal row 0's '<', so the first pass takes row 0's
      // otherwise transition, A_Next 0, which only requests the first real read.
      byte c = 0;              // input char
      // Collects the pending token one char per byte; A_Token turns it into a String and empties
      // it. It shadows the byte-array field of the same name, which is reached below as
      // this.buffer.
      StringBuffer buffer = new StringBuffer();  // tokens input buffer
      byte action;             // action of the selected transition
      // Holds a row offset for A_Next, A_Jump and A_Append, a row count for A_JumpX5, a token type
      // for A_Token and an error number for A_Error. As a byte it spans -128 to 127, so only
      // A_JumpX5 reaches further, as 116 giving 580 bytes.
      byte value;              // argument of the selected transition

      // Local alias of the shared table; process only reads it and never writes to it.
      byte[] table = TABLE;   

      // The 1000-byte read chunk is the instance field, so each call reuses it. Bytes still in it
      // when A_Return ends the loop are dropped, so stream data that came in the same read as the
      // closing tag is consumed but not kept.
      byte[] inBuffer = this.buffer;  // input buffer
      // Count of valid bytes in inBuffer from the last read. It starts at 0, so the first
      // requested byte triggers a read that fills the chunk.
      int inChars = 0;         // input buffered chars
      // Index of the next unread byte in inBuffer. When it reaches inChars a new chunk is read. It
      // also marks where the error message's snippet ends.
      int inCurr = 0;         // input current char
      // 1 means the current byte has been used and another must be read before the next row is
      // tested. 0 means the next row tests the same byte again, as after A_Jump or A_JumpX5. It
      // starts at 0, so the first row is tested with c still 0.
      int inNext = 0;         // input read next char?
      // Number of tokens stored by this call, and the slot for the next one. It reaches tokenCount
      // only on A_Return.
      int tokenIndex = 0;

      // Counts every pass, including passes that read nothing or only jump, so the clock is read
      // on every 10th pass.
      int counter = 0;         // Watch-dog timer
      // One deadline for the whole parse: 60000 is added to TINIOS.uptimeMillis() once here and
      // never pushed back. A response that keeps arriving but takes longer than that still fails.
      long timeout = TINIOS.uptimeMillis() + 60000;

      // Each pass reads at most one byte, tests it against the current row and carries out one
      // action. The loop ends only through A_Return or an exception.
      loop: do
      {
         // The clock is read on 1 pass in 10. The check runs between passes, so it cannot end a
         // call that is blocked inside in.read.
         if( ( ++counter % 10 ) == 0 )
         {
            // If we exceed the timeout, assume dead connection
            if( TINIOS.uptimeMillis() > timeout )
               throw new IOException( "Connection timed out" );
         }

         // Read in the next input character
         if( inNext == 1 )
         {

            // Load a bunch of input 
            if( inCurr >= inChars )
            {
               // InputStream.read fills up to the whole 1000-byte chunk and blocks until at least
               // one byte is available, the stream ends or an exception is thrown.
               inChars = in.read( inBuffer );
               // A stream that ends before </methodResponse> fails the parse, and tokenCount keeps
               // its earlier value.
               if( inChars == -1 )
                  throw new IOException( "End of stream" );
               // A zero count leaves inNext at 1 and inCurr not below inChars, so the next pass
               // tries the read again.
               if( inChars == 0 )
                  continue;
               // Restart at the chunk's first byte. Earlier chunks are gone, so the error snippet
               // can only show bytes from the current chunk.
               inCurr = 0;
            }

            // c keeps the original byte, so a CR or LF still reaches the whitespace rows that test
            // C_CR and C_LF.
            c = inBuffer[ inCurr ];
            // Only the stored copy changes, and only the error message reads inBuffer afterwards,
            // so line breaks print as spaces in that message while c still holds C_CR or C_LF.
            if( ( inBuffer[ inCurr ] == C_CR ) || ( inBuffer[ inCurr ] == C_LF ) ) inBuffer[ inCurr ] = C_Space;

            // Step past the byte just taken, so inCurr never points back at a consumed byte.
            inCurr++;
            // The byte now stays in c, and rows keep testing it until an action sets inNext to 1
            // again.
            inNext = 0;
         }

         // Use the first transition of the row if the character matches
         // (or the row matches any character), otherwise the second one.

         if( table[ state ] != c && table[ state ] != C_Any )
         {
            // Otherwise transition, columns 3 and 4. Example: in row 0 with c = 'a', 'a' is not
            // '<' and the row is not C_Any, so A_Next with value 0 is taken. This reads on and
            // stays in row 0, skipping bytes until a '<'.
            action = table[ state + 3 ];
            value = table[ state + 4 ];
         } else
         {
            // Matched transition, columns 1 and 2. Rows whose character is C_Any always land here,
            // whatever byte is in c. An input byte 0 does not match other rows, because the C_Any
            // test looks at the row's byte, not the input's.
            action = table[ state + 1 ];
            value = table[ state + 2 ];
         }

         // So what's the wanted action?

         switch( action )
         {
            // Consume the byte and move by value bytes. 5 goes to the next row, 0 stays in the row
            // to skip bytes until a match, and negative values step back, as the whitespace rows
            // do to loop over a run of blanks.
            case A_Next:
               inNext = 1;
               // Example, matching "<i4>" against the int rows: 'i' matches and moves 5. At the
               // C_Four row, a '4' matches with value 15, which skips the 'n' and 't' rows to the
               // '>' row. An 'n' misses there, takes A_Jump 5 without reading, and is matched by
               // the 'n' row.
               state += value;
               break;

            // Move without reading, so the next row tests the same byte. Example, " \n<" after
            // <value>: the space row matches and stays. LF misses it, jumps to the LF row,
            // matches, reads and goes back -5. '<' then misses the space, LF and CR rows one after
            // another, matches the '<' row and moves 15 to the typed-value rows.
            case A_Jump:
               state += value;
               break;

            case A_JumpX5:
               // Value times 5 is the move in bytes. 88 moves 440 bytes from the "<f" test to the
               // C_Any row, which jumps 116 more rows to the "params>" rows, so the 'p' is tested
               // there without any read in between. -86 moves from the '/' test after "</value><"
               // back to the "value>" rows of the next array element.
               state += value * 5;
               break;

            // Only token rows use this action. Each pairs '<' with A_Token and any other byte with
            // A_Append 0, so each byte that is not '<' is added and the row repeats. A value
            // therefore runs up to the next '<' and keeps its inner and trailing spaces and line
            // breaks.
            case A_Append:
               // One char a byte, 0 to 255; the token's bytes are read as UTF-8 when it ends.
               buffer.append( (char)( c & 0xff ) );
               inNext = 1;
               // Every token row gives 0 here, so the same row tests the next byte.
               state += value;
               break;

            // The '<' that ends a value is consumed here and not stored, and the next row expects
            // the closing tag's '/'. Example: "<value> hi </value>" skips the leading space in the
            // whitespace rows, appends 'h', 'i' and ' ', and stores "hi " as T_STRING.
            case A_Token:
               // At most 50 tokens per call. An array response spends one slot on T_ARRAY, so it
               // can hold at most 49 elements.
               if( tokenIndex >= MAX_TOKENS )
                  throw new IOException( "too many tokens" );
               // Here value is the token type taken from the row, not an offset.
               tokenTypes[ tokenIndex ] = value;
               // Append stored each byte as a char from 0 to 255, so ISO-8859-1 encoding gives
               // back the exact bytes, which are then decoded as UTF-8. Example: 'é' arrives as
               // bytes C3 A9, is held as chars U+00C3 U+00A9 and comes out as 'é'. Character
               // references such as &amp; stay as written.
               tokenValues[ tokenIndex ] = new String( buffer.toString().getBytes( "8859_1" ), "UTF8" );
               tokenIndex++;
               // Emptying the buffer keeps the next token from starting with this one's text. For
               // that reason the T_ARRAY token, stored before any byte is appended, gets an empty
               // string.
               buffer.setLength( 0 );

               inNext = 1;
               // A_Token always moves exactly one row on and requests the next byte, because its
               // value is used as the token type.
               state += 5;
               break;

            // Here value is the error number from the table. All rows of one tag share it, so it
            // identifies the tag that failed, while state gives the exact row offset.
            case A_Error:
               // Show up to 20 bytes before the current position. Example: inCurr 7 gives pos -13,
               // which is clamped to 0, so the 7 bytes from the chunk start are shown.
               int pos = inCurr - 20;
               if (pos < 0) pos = 0;
               // The snippet ends with the byte that failed the match, since inCurr is already
               // past it. It is decoded with the platform's default charset.
               throw new IOException( "["+value+"] at " + state + ", >" + new String(inBuffer,pos,(inCurr-pos)) );

            case A_Return:
               // Only a complete response publishes its tokens; process sets tokenCount here and
               // nowhere else.
               tokenCount = tokenIndex;
               // Leaves the labelled do-while; a plain break would only leave the switch, and the
               // loop would go on testing rows.
               break loop;

         }
      }
      while( true );
   }
}
