package de.bellezo.task.node

import de.bellezo.task.service.ArgumentService

/**
 * Factory class to create the node to do the real work
 */
class NodeFactory(private val argService: ArgumentService) {

    /**
     * Create node depending on the arguments passed by the command line.
     *
     * @return Concrete implementation of [NodeRunner]
     */
    fun createNode(): NodeRunner {
        // The first matching branch wins, so the fixed commands and -h are checked before a
        // numeric argument. Anything else is taken as a name to open. Listings always use four
        // columns.
        return when {
            argService.isEmptyArgument() -> DailyNode()
            argService.firstArgIs("ls") -> ListNode(argService.secondOptional(), false, 4)
            argService.firstArgIs("ld") -> ListNode(argService.secondOptional(), true, 4)
            argService.firstArgIs("n") -> CreateNode(argService.secondArg())
            argService.firstArgIs("e") -> EncryptionNode(argService.secondOptional())
            argService.firstArgIs("g") -> GrepNode(argService.secondArg(), false)
            argService.firstArgIs("h") -> GrepNode(argService.secondArg(), true)
            argService.firstArgIs("v") -> ValidateNode(true)
            argService.firstArgIs("rm") -> RemoveNode(argService.secondArg())
            argService.firstArgIs("-h") -> UsageNode(argService)
            argService.firstArgIsNumber() -> TicketNode(argService.firstArg())
            else -> OpenNode(argService.firstArg())
        }
    }
}
