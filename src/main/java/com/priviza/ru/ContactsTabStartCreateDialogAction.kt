/*
 * Click handler that asks the view model to start the create dialog for one contact.
 */
package com.priviza.ru

private class ContactsTabStartCreateDialogAction(
    private val vm: ChatViewModel,
    private val contact: ContactRecord,
) : () -> Unit {
    override fun invoke() {
        vm.startCreateDialog(contact.id)
    }
}
