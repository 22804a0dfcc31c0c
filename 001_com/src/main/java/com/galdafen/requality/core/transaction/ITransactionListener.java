package com.galdafen.requality.core.transaction;

/**
 * Hears the end of a transaction: execute after its first apply, redo after a later apply and
 * undo after a rollback. _dispose is called when the tree changes outside any transaction.
 */
public interface ITransactionListener {

	public void execute(TransactionStorage tStorage);

	public void undo(TransactionStorage tStorage);

	public void redo(TransactionStorage tStorage);

	public void _dispose();
}
