/*
 * Click handler that asks the view model to start the create dialog for one contact.
 */
package com.priviza.ru

internal class ContactsTabStartCreateDialogAction(
    private val vm: ChatViewModel,
    private val contact: ContactRecord,
) : () -> Unit {
    override fun invoke() {
        vm.startCreateDialog(contact.id)
    }
}
