package com.dallator.eop.bean.ui.editor.syntax.token;

/**
 * A token of a tokenized line: its length and type id. The tokens of a line form a chain through
 * next, ended by a token with id 127.
 */
public class Token {

    public int length;

    public byte id;

    public Token next;

    public Token(int length, byte id) {
        this.length = length;
        this.id = id;
    }
}
